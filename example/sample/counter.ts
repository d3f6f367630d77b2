export class Counter {
    private count = 0;

    increment(): number {
        this.count = this.add(this.count, 1);
        return this.count;
    }

    add(a: number, b: number): number {
        return a + b;
    }
}
