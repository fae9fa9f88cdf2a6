/*
 * Loads the PAC helper functions and then the script into one javax.script engine when
 * constructed; evaluate calls the script's FindProxyForURL through that same engine.
 */
package com.renrilin.messaging.proxy.pac.parser;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Runs the PAC script on the JVM's own JavaScript engine (javax.script).
 */
public class JavaxPacScriptParser extends PacScriptParser {
    private final ScriptEngine engine;

    public JavaxPacScriptParser(PacScriptSource source) throws Exception {
        super(source);
        engine = new ScriptEngineManager().getEngineByMimeType("text/javascript");
        // The helpers are evaluated first, so the script can call them and can replace any of them
        // with its own definitions.
        engine.eval(PAC_FUNCTIONS);
        engine.eval(source.getScriptContent());
    }

    public String evaluate(String url, String host) throws Exception {
        // String.valueOf turns a null result into the text "null".
        return String.valueOf(((Invocable) engine).invokeFunction("FindProxyForURL", url, host));
    }
}
