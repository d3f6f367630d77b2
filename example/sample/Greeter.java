/*
 * Builds a greeting by putting a fixed prefix before the given name.
 */
package sample;

public class Greeter {
    public String greet(String name) {
        return prefix() + name;
    }

    private String prefix() {
        return "Hello, ";
    }
}
