/*
 * Works out which proxies to use for a destination by evaluating a PAC script file. getProxies
 * wraps the file in a FilePacScriptSource and gets a parser from getScriptParser, which uses
 * javax.script if a JavaScript engine is found by reflection and Rhino otherwise. It evaluates the
 * script with the target's full address and address, then passes the result string to parseResult.
 * A new source and parser are built on every call; nothing is cached between calls. A failure
 * inside evaluation is logged and gives an empty list.
 */
package com.renrilin.messaging.proxy.pac;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.proxy.pac.parser.FilePacScriptSource;
import com.renrilin.messaging.proxy.pac.parser.JavaxPacScriptParser;
import com.renrilin.messaging.proxy.pac.parser.PacScriptParser;
import com.renrilin.messaging.proxy.pac.parser.PacScriptSource;
import com.renrilin.messaging.proxy.pac.parser.RhinoPacScriptParser;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ProxyAutoConfig {

	private static final String PROXY_RULE_KEY = "PROXY";
	private static final Logger log = LoggerFactory.getLogger(ProxyAutoConfig.class);

	private final File pacFile;

	public ProxyAutoConfig(final File pacFile) {
		this.pacFile = pacFile;
	}

	/**
	 * Get list of proxies for the specified destination, in the order the PAC script returns them.
	 * Only 'PROXY' rules are included; an empty list is returned if the PAC file is missing or fails.
	 * 
	 */
	public List<String> getProxies(ILocation target) throws Exception {
		// A missing file is logged as a warning and gives an empty list, without attempting
		// evaluation.
		if (!pacFile.exists()) {
			log.warn("PROXY:: No proxies. File missing: " + pacFile);
			return new ArrayList<String>();
		}
		try {
			PacScriptSource scriptSource = new FilePacScriptSource(pacFile);
			String result = getScriptParser(scriptSource).evaluate(target.getFullAddress(), target.getAddress());
			log.debug("PROXY:: PAC script result = {}", result);
			return parseResult(result);
		} catch (Exception ex) {
			log.error("PROXY:: Exception evaluating PAC file, will return empty proxy list:", ex);
			return new ArrayList<String>();
		}
	}

	/**
	 * Splits the result on ';' and then on spaces, keeping only rules with exactly two tokens
	 * whose first is "PROXY", compared case-sensitively. For example, "PROXY a:8080; DIRECT; SOCKS
	 * s:1080; PROXY b:3128" gives [a:8080, b:3128]. DIRECT is a single token, and SOCKS has the
	 * wrong keyword.
	 */
	private List<String> parseResult(String result) {
		List<String> proxyAddrs = new ArrayList<String>();
		StringTokenizer rules = new StringTokenizer(result, ";");
		while (rules.hasMoreTokens()) {
			String pacRule = rules.nextToken();
			pacRule = pacRule.trim();
			StringTokenizer ruleParts = new StringTokenizer(pacRule, " ");
			if (ruleParts.countTokens() == 2) {
				String ruleType = ruleParts.nextToken();
				if (ruleType.equals(PROXY_RULE_KEY)) {
					proxyAddrs.add(ruleParts.nextToken());
				}
			}
		}
		return proxyAddrs;
	}

	/**
	 * Use reflection to determine whether javax.script is in the jvm and, if it is, use it.
	 * Otherwise, default to Rhino.
	 * 
	 */
	private PacScriptParser getScriptParser(PacScriptSource source) {
		try {
			if (isJavaxScriptingAvailable()) {
				log.debug("Using javax.script JavaScript engine.");
				return new JavaxPacScriptParser(source);
			} else {
				log.debug("Using Rhino JavaScript engine.");
				return new RhinoPacScriptParser(source);
			}
		} catch (Exception e) {
			log.error("PAC parser error.", e);
		}
		return null;
	}

	/**
	 * Reflection keeps this class loadable on JVMs without javax.script. It returns true only when
	 * the manager hands back an engine for "text/javascript"; any of the caught reflection
	 * failures leaves engine null, so the result is false.
	 */
	private boolean isJavaxScriptingAvailable() {
		Object engine = null;
		try {
			Class<?> managerClass = Class.forName("javax.script.ScriptEngineManager");
			Method m = managerClass.getMethod("getEngineByMimeType", String.class);
			engine = m.invoke(managerClass.newInstance(), "text/javascript");
		} catch (ClassNotFoundException e) {}
		catch (NoSuchMethodException e) {} catch (IllegalAccessException e) {}
		catch (InvocationTargetException e) {} catch (InstantiationException e) {}
		return engine != null;
	}
}
