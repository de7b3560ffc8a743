// Stand-in for the JJIL image library's error (JJIL is not served by Maven Central).
package jjil.core;

public class Error extends Exception {
    public Error(String message) {
        super(message);
    }
}
