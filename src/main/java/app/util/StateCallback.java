package app.util;

public interface StateCallback {
    public void onStart();
    public void onFinish();
}
