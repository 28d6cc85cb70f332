/*
 * A generic callback that takes a kind and a data value and returns a result of type R.
 */
package jalnenia.util.callback;

public interface Callback<TYPE, DATA, R> {
    R onCall(TYPE type, DATA data);
}
