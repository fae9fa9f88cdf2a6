/*
 * Holds the registered peer agents keyed by each agent's runtime class name, so at most one agent
 * per class, and runs startUp or tearDown on each of them with a shared Session. Add and remove
 * copy the map under a lock and then swap in the new copy, while the start and teardown loops read
 * whichever map is current without taking the lock.
 */
package com.renrilin.peer;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.Session;
import com.renrilin.peer.exception.AgentExistsException;
import com.renrilin.peer.exception.AgentStartUpException;
import com.renrilin.peer.exception.AgentTearDownException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Contains a map of agents keyed by class name. Agents can be added and removed.
 *
 */
class PeerAgentList
{
    /**
     * Log entries go out under the Peer logger name, not under this class's name.
     */
    private static final Logger log = LoggerFactory.getLogger(Peer.class.getName());
    private Map<String, IPeerAgent> agentMap = new HashMap<String, IPeerAgent>();
    /**
     * Serves only as the lock object for writers.
     */
    private final Object[] monitor = new Object[0];

    void addAgent(IPeerAgent agent) throws AgentExistsException
    {
        synchronized (monitor) {
            Map<String, IPeerAgent> copy = new HashMap<String, IPeerAgent>(agentMap);
            String key = agent.getClass().getName();
            // Duplicates are judged by class name, so a second instance of an already registered
            // class is rejected; the copy is then discarded and the current map stays as it was.
            if (copy.containsKey(key)) { throw new AgentExistsException(key + " already registered.  Remove before adding again."); }
            copy.put(key, agent);
            agentMap = copy;
        }
    }

    IPeerAgent removeAgent(IPeerAgent agent)
    {
        synchronized (monitor) {
            Map<String, IPeerAgent> copy = new HashMap<String, IPeerAgent>(agentMap);
            // Removal is by class name, so any instance of the registered class removes it; this
            // returns null when nothing was registered under that name.
            IPeerAgent removed = copy.remove(agent.getClass().getName());
            agentMap = copy;
            return removed;
        }
    }

    private Collection<IPeerAgent> getAllAgents()
    {
        // Returns a view of the current map; writers replace the map rather than change it, so
        // iterating this view does not see later adds or removes.
        return agentMap.values();
    }

    void startUpAgents(Session session)
    {
        Collection<IPeerAgent> agents = getAllAgents();
        for (IPeerAgent agent : agents) {
            try {
                agent.startUp(session);
            } catch (AgentStartUpException e) {
                // Only AgentStartUpException is caught, so the remaining agents still start; any
                // other exception ends the loop.
                log.warn(agent.getClass().getName() + " failed to start", e);
            }
        }
    }

    void tearDownAgents(Session session)
    {
        Collection<IPeerAgent> agents = getAllAgents();
        for (IPeerAgent agent : agents) {
            try {
                agent.tearDown(session);
            } catch (AgentTearDownException e) {
                log.warn(agent.getClass().getName() + " failed to tear down", e);
            }
        }
    }

}
