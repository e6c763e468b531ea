// Stand-in for android.arch.lifecycle (viewmodel / livedata 1.1.1 are not served); only what the
// support library 28.0.0 calls (FragmentActivity, Fragment, LoaderManagerImpl). See README.
// Observers hear every new value at once; the owner's lifecycle is not watched.
package android.arch.lifecycle;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveData<T> {
    private final List<Observer<? super T>> observers = new ArrayList<>();

    public void observe(LifecycleOwner owner, Observer<? super T> observer) {
        observers.add(observer);
        if (observers.size() == 1) onActive();
    }

    public void removeObserver(Observer<? super T> observer) {
        if (observers.remove(observer) && observers.isEmpty()) onInactive();
    }

    /**
     * Unlike LiveData, the value isn't kept for later observers.
     */
    protected void setValue(T value) {
        for (Observer<? super T> observer : new ArrayList<>(observers)) observer.onChanged(value);
    }

    protected void onActive() {
    }

    protected void onInactive() {
    }
}
