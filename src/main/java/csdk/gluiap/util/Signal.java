package csdk.gluiap.util;

import java.util.concurrent.CountDownLatch;

/** Waits for a number of releases; the first error handed to release is thrown by await. */
public class Signal {
    private CountDownLatch mLatch;
    private Exception mError;

    public synchronized void create(int count) {
        mLatch = new CountDownLatch(count);
        mError = null;
    }

    public synchronized void release(Exception error) {
        if (error != null && mError == null) {
            mError = error;
        }
        mLatch.countDown();
    }

    public void await() throws Exception {
        CountDownLatch latch;
        synchronized (this) {
            latch = mLatch;
        }
        latch.await();
        synchronized (this) {
            if (mError != null) {
                throw mError;
            }
        }
    }
}
