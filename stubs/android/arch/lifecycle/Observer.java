// Stand-in for android.arch.lifecycle (viewmodel / livedata 1.1.1 are not served); only what the
// support library 28.0.0 calls (FragmentActivity, Fragment, LoaderManagerImpl). See README.
package android.arch.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}
