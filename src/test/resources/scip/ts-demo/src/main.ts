import { Greeter } from "./greeter";

export function run(): number {
  const counts = new Map<string, number>();
  counts.set(new Greeter().greet("x"), 1);
  return counts.size;
}
