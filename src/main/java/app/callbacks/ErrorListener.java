/*
 * Callback that receives the error text of a failed request.
 */
package app.callbacks;

public interface ErrorListener {
    void onError(String message);
}
