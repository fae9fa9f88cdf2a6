package com.renrilin.utils;

import java.lang.reflect.Field;

/**
 * Utility class to build a simple toString method from the attributes of a class. Given a fully-qualified class name
 * (including package name) as a String will write a toString method to System.out using all public attributes of that
 * class.
 */
public class ToStringBuilder {

    public static void main(String[] args) {
        try {
            // args[0] is required. A missing argument or an unknown class prints a stack trace
            // instead of generated code.
            Class<?> clz = Class.forName(args[0]);
            StringBuilder b = new StringBuilder("public String toString() {");
            b.append("final StringBuilder b = new StringBuilder();\n");

            // use getClass() and hashCode()
            b.append("b.append(LangUtils.getClassShortName(getClass())).append(\"@\").append(hashCode()).append(\"[\");\n");

            // loop through fields
            Field[] fields = clz.getFields();
            Field f;
            String name;
            // getFields returns public fields only, including inherited ones, so no other fields
            // appear.
            for (int i = 0; i < fields.length; i++) {
                f = fields[i];
                name = f.getName();
                // Only the first field has no leading comma.
                b.append("b.append(\"" + ((i > 0) ? ", " : "") + name + "=\").append(" + name + ");\n");
            }

            b.append("b.append(\"]\");\n");
            b.append("return b.toString();\n");
            b.append("}\n");
            System.out.println(b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
