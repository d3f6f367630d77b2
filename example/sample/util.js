export function double(x) {
    return x * 2;
}

export function quadruple(x) {
    return double(double(x));
}
