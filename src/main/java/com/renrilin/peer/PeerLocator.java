package com.renrilin.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.peer.exception.PeerUnavailableException;
import com.renrilin.peer.message.FindPeerMessage;
import com.renrilin.peer.message.PeerFoundMessage;
import com.renrilin.peer.message.PeerNotFoundMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a peer by asking each connected peer in turn and waiting on that id's Lock until update()
 * signals a reply or the timeout passes.
 */
class PeerLocator {
    private static final Logger     log         = LoggerFactory.getLogger( PeerLocator.class.getName() );
    /**
     * This default is always replaced by the constructor argument.
     */
    private long                    timeout     = 2000;
    private final Peer              owner;
    private final PeerLocker        locker      = new PeerLocker();


    PeerLocator( Peer owner, long timeout ) {
        this.owner      = owner;
        this.timeout    = timeout;
    }


    @Deprecated
    RemotePeer[] findRendezvousPeers( long peerIdToFind ) {
        return findRendezvousPeers( peerIdToFind, false );
    }

    /**
     * Remotes are asked one after another, so the worst case is about one timeout per remote: 5
     * remotes at 2000 ms is about 10 s.
     */
    RemotePeer[] findRendezvousPeers( long peerIdToFind, boolean reflectorPeerOnly ) {

        PeerGroup                   peerGroup           = owner.getPeerGroup();
        List<RemotePeer>            peers               = peerGroup.getConnectedPeers();
        List<RemotePeer>            connectedPeers      = new ArrayList<RemotePeer>();

        // NOTE - locks that are never notified stay in PeerLocker
        locker.removeLock( peerIdToFind );
        // The removal just above makes this a new Lock with a null result, so an answer left over
        // from an earlier search for the same id is not reused.
        com.renrilin.peer.PeerLocker.Lock lock = locker.getLock( peerIdToFind );
        
        for( RemotePeer remote : peers ) {
            if( remote.getGuid() == peerIdToFind ) {
                // don't ask the peer we are looking for about itself
                if( log.isTraceEnabled() ) {
                    log.trace( "FIND RENDEZVOUS: Skipping remote peer that IS who we are trying to find - peerIdToFind=" + peerIdToFind + ", remote=" + remote );
                }
                continue;
            }

            // if we only desire reflector peers then skip any that don't offer reflection
            if( reflectorPeerOnly && remote.getReflectorLocation() == null ) {
                if( log.isTraceEnabled() ) {
                    log.trace( "FIND RENDEZVOUS: Skipping remote peer that does not offer Reflector - peerIdToFind=" + peerIdToFind + ", remote=" + remote );
                }
                continue;
            }
            
            // block till the result comes back or times out...
            synchronized ( lock ) {
                // forget the answer of the previous remote
                lock.setResult( null );
                // The request is sent while holding the lock, and notifyLock needs the same
                // monitor, so a quick reply cannot notify before wait() starts.
                try {
                    // TODO - query for peers returned to ask for them too!!!!
                    remote.sendMessage( new FindPeerMessage( peerIdToFind ) );
                    // wait() releases the monitor and returns on notifyLock or after timeout ms. A
                    // not-found reply wakes it early with the result still null.
                    lock.wait( timeout );
                } catch ( InterruptedException e ) {
                    // This clears the interrupt flag and moves on to the next remote.
                    Thread.interrupted();
                } catch ( PeerUnavailableException e ) {
                    // this just means the peer went away - ignore and go on with the others
                    log.warn( "PeerUnavailableException in findRendezvousPeers() - remote=" + remote );
                } catch ( Throwable t ) {
                    log.warn( "Unhandled", t );
                }
    
                // Null here covers a not-found reply, a timeout and a failed send alike.
                PeerLocation location = (PeerLocation) lock.getResult();
                if ( location != null ) {
                    // this remote found them - add it to the connected peers
                    connectedPeers.add( remote );
                }
            }
        }

        // Empty when no remote answered with a location, including when there are no connected
        // peers.
        return connectedPeers.toArray( new RemotePeer[connectedPeers.size()] );
    }
    
    @Deprecated
    PeerLocation find( long peerIdToFind ) {

        PeerGroup                   peerGroup           = owner.getPeerGroup();

        // see if we already have them...
        if( peerGroup.contains( peerIdToFind ) ) {
            // An already known peer is answered from the group with no network query.
            return peerGroup.getPeer( peerIdToFind ).getLocation();
        }

        // try all connected peers - return on the first one that finds the peer
        List<RemotePeer>            peers               = peerGroup.getConnectedPeers();
        
        // NOTE - locks that are never notified stay in PeerLocker
        locker.removeLock( peerIdToFind );
        com.renrilin.peer.PeerLocker.Lock lock = locker.getLock( peerIdToFind );
        
        for( RemotePeer remote : peers ) {
            // block till the result comes back or times out...
            synchronized ( lock ) {
                try {
                    // TODO - query for peers returned to ask for them too!!!!
                    remote.sendMessage( new FindPeerMessage( peerIdToFind ) );
                    lock.wait( timeout );
                } catch ( InterruptedException e ) {
                    Thread.interrupted();
                } catch ( PeerUnavailableException e ) {
                    // this just means the peer went away - ignore and go on with the others
                    log.warn( "PeerUnavailableException in find() - remote=" + remote );
                } catch ( Throwable t ) {
                    log.warn( "Unhandled", t );
                }
    
                PeerLocation location = (PeerLocation) lock.getResult();
                if ( location != null ) {
                    // we found them - return asap!
                    return location;
                }
            }
        }

        // Null when no connected peer reported a location.
        return null;
    }

    void update( PeerFoundMessage message ) {
        // found - let the locker know!
        long peerId = message.getLocation().getPeerId();
        // Keyed by the found location's peer id, which wakes the search waiting on that id.
        locker.notifyLock( peerId, message.getLocation() );
    }

    void update( PeerNotFoundMessage message ) {
        long peerId = message.getPeerId();
        // A null result only wakes the waiter. notifyLock leaves any stored result as it is.
        locker.notifyLock( peerId, null );
    }
}
