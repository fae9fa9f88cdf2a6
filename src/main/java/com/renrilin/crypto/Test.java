/*
 * Worker that borrows a TripleDES from a shared pool, runs one encrypt/decrypt round trip on the
 * text of Integer.MAX_VALUE, then returns it.
 */
package com.renrilin.crypto;

import com.renrilin.utils.Pool;

class Test implements Runnable {
    
    private final Pool pool;
    
    public Test(Pool pool) {
        this.pool = pool;
    }

    public void run() {
        for (int i = 0; i < 1; ++i) {
            TripleDES t = (TripleDES) this.pool.checkout();
            TripleDES.test(t, String.valueOf(Integer.MAX_VALUE));
            this.pool.checkin(t);
        }
    }

}
