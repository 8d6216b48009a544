-- The code index of this folder, as the indexer writes it:
--   mkdir -p example/.codeindex && sqlite3 example/.codeindex/index.db < example/index.sql
CREATE TABLE files (id INTEGER PRIMARY KEY AUTOINCREMENT, path VARCHAR(1024) NOT NULL UNIQUE, language VARCHAR(30) NOT NULL,
  package VARCHAR(1024), hash VARCHAR(64) NOT NULL, skipped VARCHAR(200),
  unresolved_calls INT DEFAULT 0 NOT NULL, unresolved_types INT DEFAULT 0 NOT NULL);
CREATE TABLE symbols (id VARCHAR(32) PRIMARY KEY, file_id INT NOT NULL, name VARCHAR(300) NOT NULL, name_lower VARCHAR(300) NOT NULL,
  owner VARCHAR(300) DEFAULT '' NOT NULL, kind VARCHAR(20) NOT NULL, language VARCHAR(30) NOT NULL, callable BOOLEAN NOT NULL,
  start_line INT NOT NULL, end_line INT NOT NULL);
CREATE TABLE calls (caller_id VARCHAR(32) NOT NULL, file_id INT NOT NULL, name VARCHAR(300) NOT NULL, receiver VARCHAR(300),
  receiver_type VARCHAR(300), arguments INT NOT NULL, line INT NOT NULL, constructs BOOLEAN NOT NULL, family VARCHAR(20) NOT NULL);
CREATE TABLE type_refs (file_id INT NOT NULL, name VARCHAR(300) NOT NULL, line INT NOT NULL, kind VARCHAR(20) NOT NULL,
  qualifier VARCHAR(1024), alias VARCHAR(300), family VARCHAR(20) NOT NULL);

INSERT INTO files (id, path, language, package, hash) VALUES
  (1, 'shapes/Shape.kt', 'kotlin', 'shapes', 'a1'),
  (2, 'shapes/Circle.kt', 'kotlin', 'shapes', 'b2'),
  (3, 'app/Main.kt', 'kotlin', 'app', 'c3'),
  (4, 'web/app.js', 'javascript', NULL, 'd4');
INSERT INTO symbols VALUES
  ('shape', 1, 'Shape', 'shape', '', 'class', 'kotlin', 0, 3, 5),
  ('shape.area', 1, 'area', 'area', 'Shape', 'function', 'kotlin', 1, 4, 4),
  ('circle', 2, 'Circle', 'circle', '', 'class', 'kotlin', 0, 3, 5),
  ('circle.new', 2, 'Circle', 'circle', 'Circle', 'constructor', 'kotlin', 1, 3, 3),
  ('circle.area', 2, 'area', 'area', 'Circle', 'function', 'kotlin', 1, 4, 4),
  ('main', 3, 'main', 'main', '', 'function', 'kotlin', 1, 5, 9),
  ('js.area', 4, 'area', 'area', '', 'function', 'javascript', 1, 1, 3),
  ('js.main', 4, 'main', 'main', '', 'function', 'javascript', 1, 5, 7);
INSERT INTO calls VALUES
  ('main', 3, 'Circle', NULL, NULL, 1, 6, 1, 'jvm'),
  ('main', 3, 'area', 'circle', 'Circle', 0, 7, 0, 'jvm'),
  ('main', 3, 'perimeter', 'circle', 'Circle', 0, 8, 0, 'jvm'),
  ('js.main', 4, 'area', NULL, NULL, 2, 6, 0, 'js');
INSERT INTO type_refs VALUES
  (2, 'Shape', 3, 'supertype', NULL, NULL, 'jvm'),
  (3, 'Circle', 3, 'import', 'shapes', NULL, 'jvm');
