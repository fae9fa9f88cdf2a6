/*
 * Keeps one wait/notify lock per peer id, stored under "LOCK-" plus the id, so a thread awaiting a
 * search answer can be woken by the thread that receives it.
 */
package com.renrilin.peer;

import java.util.HashMap;
import java.util.Map;

class PeerLocker {
    private final Map<String, Lock>     locker      = new HashMap<String,Lock>();
    
    private static String key( long peerId ) {
        return "LOCK-" + peerId;
    }
    
    Lock getLock( long peerId ) {
        String key = key( peerId );
        
        // Every map access synchronizes on the map, so concurrent callers asking for the same id
        // get the same Lock.
        synchronized( locker ) {
            if( !locker.containsKey( key ) ) {
                locker.put( key, new Lock() );
            }
            
            return locker.get( key );
        }
    }

    Lock removeLock( long peerId ) {
        String key = key( peerId );
        
        synchronized( locker ) {
            return locker.remove( key );
        }
    }
    
    /**
     * This goes through getLock, so notifying an id nobody waits on creates and keeps a lock; a
     * null result leaves any earlier result in place but still wakes every waiter.
     */
    void notifyLock( long peerId, Object result ) {
        Lock lock = getLock( peerId );
        
        if( lock != null ) {
            synchronized ( lock ) {
                if( result != null ) {
                    lock.setResult( result );
                }
                lock.notifyAll();
            }
        }                   
    }

    static class Lock {
        private Object          result;
        
        Object getResult() {
            return result;
        }
        
        void setResult( Object result ) {
            this.result = result;
        }
    }
}
