package util.bytes;

/**
* Callback receiving a single value.
*
* @param <T> The type of the value that is retrieved as callback parameter
*/
public interface Callback<T> {
  /**
  * Handle the callback.
  *
  * @param value The value passed to the callback
  */
  void invoke(T value);
}
