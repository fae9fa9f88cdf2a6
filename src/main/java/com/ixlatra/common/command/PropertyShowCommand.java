/*
 * Lists JVM system properties as a name-to-value map, optionally narrowed by a pattern given as
 * the first argument.
 */
package com.ixlatra.common.command;

import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class PropertyShowCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        Map<String, String> matches = new HashMap<String, String>();
        // The map is attached before it is filled, so the result already holds it if a later step
        // throws.
        result.setResult(matches);

        boolean filter = args.length > 0 && LangUtils.hasValue(args[0]) && !args[0].equalsIgnoreCase("all");
        // The argument is put unescaped into the regex, so "java" matches "java.home", and any
        // regex characters in it keep their meaning.
        Pattern pattern = filter ? Pattern.compile(".*" + args[0] + ".*") : null;

        Set<Object> keySet = System.getProperties().keySet();
        for(Object o : keySet) {
            String name = (String)o;
            String value = SystemProperties.getOptional(name);
            if (filter) {
                if (pattern.matcher(name).matches() && !matches.containsKey(name)) {
                    matches.put(name, value);
                }
            } else {
                matches.put(name, value);
            }
        }
    }
}
