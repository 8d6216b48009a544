function area(width, height) {
  return width * height;
}

function main() {
  console.log(area(2, 3));
}
