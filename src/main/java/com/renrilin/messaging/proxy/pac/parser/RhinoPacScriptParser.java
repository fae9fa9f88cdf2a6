/*
 * Runs PAC scripts on Rhino: the constructor loads the helpers and then the script into one
 * standard scope, and each evaluate call looks up FindProxyForURL there and calls it.
 */
package com.renrilin.messaging.proxy.pac.parser;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Runs the PAC script on Rhino, for JVMs without a javax.script JavaScript engine.
 */
public class RhinoPacScriptParser extends PacScriptParser {
    private final Scriptable scope;

    public RhinoPacScriptParser(PacScriptSource source) throws Exception {
        super(source);
        // Rhino binds a Context to the current thread, so each enter is paired with exit in
        // finally, even when evaluation throws.
        Context cx = Context.enter();
        try {
            scope = cx.initStandardObjects();
            cx.evaluateString(scope, PAC_FUNCTIONS, "pac-functions", 1, null);
            cx.evaluateString(scope, source.getScriptContent(), source.toString(), 1, null);
        } finally {
            Context.exit();
        }
    }

    public String evaluate(String url, String host) throws Exception {
        // evaluate enters its own Context, since the calling thread may not be the one that built
        // the scope.
        Context cx = Context.enter();
        try {
            Function f = (Function) scope.get("FindProxyForURL", scope);
            return Context.toString(f.call(cx, scope, scope, new Object[] { url, host }));
        } finally {
            Context.exit();
        }
    }
}
