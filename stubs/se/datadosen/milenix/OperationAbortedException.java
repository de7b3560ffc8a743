// Stand-in for the host program's exception for an operation the user stopped (not the real host).
package se.datadosen.milenix;

public class OperationAbortedException extends Exception {
}
