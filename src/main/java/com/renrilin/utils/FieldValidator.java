package com.renrilin.utils;

import java.util.Collection;
import java.util.LinkedHashMap;

/**
 * FieldValidator allows easy validation of arbitrary object fields. This is useful in some situations in which the data
 * you want to check can come from request parameters, form beans, or anywhere. This class does not integrate
 * with the servlet API, java.lang.reflection, java.beans, etc.
 * 
 * Checked fields that fail validation get registered in errors. Any code that uses FieldValidator will simply pass in
 * desired field names and values to validate and the criteria by which they should be validated.
 * 
 * This class currently provides methods for basic validation of common objects.
 */
public class FieldValidator {

    /**
     * LinkedHashMap keeps errors in the order fields first failed. A later failure for the same
     * name replaces the stored value but keeps that first position.
     */
    private final LinkedHashMap errors = new LinkedHashMap();

    /**
     * Reset the errors Map.
     */
    public void reset() {
        errors.clear();
    }

    /**
     * @return True if field errors exist, false if no errors exist.
     */
    public boolean errors() {
        return errors.size() > 0;
    }

    /**
     * Get the Map containing field errors. This Map will represent field names/values that failed validation.
     */
    public LinkedHashMap getErrors() {
        // This returns the live map, so changes made by a caller show in errors() and in later
        // calls.
        return errors;
    }

    /**
     * Attempt to place an error in errors if field value is null.
     * 
     * @param name
     *            Field name to use within the error map.
     * @param value
     *            Object to validate.
     * @return true if the value is not null.
     */
    public boolean required(String name, Object value) {
        if (value == null) {
            // The key is stored with a null value. Use containsKey rather than get to test whether
            // a field failed.
            errors.put(name, value);
            return false;
        }
        return true;
    }

    /**
     * Attempt to place an error in errors if field value is a null or blank string.
     * 
     * @param name
     *            Field name to use within the error map.
     * @param value
     *            String to validate.
     * @return true if the value is valid.
     */
    public boolean requiredString(String name, String value) {
        boolean result = required(name, value);
        if (result) {
            // Length is measured after trimming, so "   " fails here just as "" does.
            if (len(value) < 1) {
                errors.put(name, value);
                result = false;
            }
        }
        return result;
    }

    /**
     * Attempt to place an error in errors if field value is null or does not have an appropiate length.
     * 
     * @param name
     *            Field name to use within the error map.
     * @param value
     *            String to validate.
     * @param minLength
     *            Minimum value for string length.
     * @param maxLength
     *            Maximum value for string length.
     * @return true if the value is valid.
     */
    public boolean requiredString(String name, String value, int minLength, int maxLength) {
        boolean result = required(name, value);
        if (result) {
            // optionalString checks the trimmed length, so "  ab " counts as length 2 against
            // minLength and maxLength. Both bounds are inclusive.
            result = optionalString(name, value, minLength, maxLength);
        }
        return result;
    }
    
    /**
     * Attempt to place an error in errors if field value does not have an appropiate length.
     * A null value will not throw an error in this method.
     * 
     * @param name
     *            Field name to use within the error map.
     * @param value
     *            String to validate.
     * @param minLength
     *            The minimum length that the string should have.
     * @param maxLength
     *            The maximum length that the string should have.
     * @return true if the value is null or valid.
     */
    public boolean optionalString(String name, String value, int minLength, int maxLength) {
        if (value != null) {
            int len = len(value);
            if (len < minLength || len > maxLength) {
                errors.put(name, value);
                return false;
            }
        }
        return true;
    }

    /**
     * Attempt to place an error in errors if field value does not have an appropriate position within integer
     * min/max. This method does not allow null integer fields.
     * 
     * @param name
     *            Field name to use within the error map.
     * @param value
     *            Integer to validate.
     * @param min
     *            Minimum value of integer.
     * @param max
     *            Maximum value of integer.
     * @return true if the value is valid.
     */
    public boolean requiredInteger(String name, Integer value, int min, int max) {
        boolean result = required(name, value);
        if (result) {
            result = optionalInteger(name, value, min, max);
        }
        return result;
    }

    /**
     * Attempt to place an error in errors if the int value is outside of min/max (inclusive).
     */
    public boolean requiredInt(String name, int i, int min, int max) {
        if (i < min || i > max) {
            // The value is stored as a String, while other integer checks store the Integer
            // itself.
            errors.put(name, i + "");
            return false;
        }
        return true;
    }

    /**
     * Attempt to place an error in errors if field value is not null and does not have an appropriate position within integer
     * min/max. This method allows null integer fields.
     * 
     * @param name
     *            Field name to use within the error map.
     * @param value
     *            Integer to validate.
     * @param min
     *            Minimum value of integer.
     * @param max
     *            Maximum value of integer.
     * @return true if the value is null or valid.
     */
    public boolean optionalInteger(String name, Integer value, int min, int max) {
        boolean result = true;
        if (value != null) {
            try {
                // The Integer is unboxed here, and value is known to be non-null.
                result = requiredInt(name, value, min, max);
            } catch (Exception e) {
                errors.put(name, value);
                result = false;
            }
        }
        return result;
    }

    /**
     * Attempt to place an error in errors if field value is a null array.
     * 
     * @param name
     *            Field name to use within the error map.
     * @param a
     *            Array to validate.
     * @return true if the array is not null.
     */
    public boolean requiredArray(String name, Object[] a) {
        return required(name, a);
    }

    /**
     * Attempt to place an error in errors if field value is null; returns false if the array is too small.
     * 
     * @param name
     *            Field name to use within the error map.
     * @param a
     *            Array to validate.
     * @param minSize
     *            Minimum size for an array.
     * @return true if the array is not null and large enough.
     */
    public boolean requiredArray(String name, Object[] a, int minSize) {
        boolean result = required(name, a);
        if (result) {
            // An array shorter than minSize returns false without adding to errors, so errors()
            // does not report it. Only a null array is recorded.
            result = a.length >= minSize;
        }
        return result;
    }

    /**
     * Attempt to place an error in errors if field value is null; returns false if the collection is too small.
     * 
     * @param name
     *            Field name to use within the error map.
     * @param col
     *            Collection to validate.
     * @param minSize
     *            Minimum size for a collection (inclusive).
     * @return true if the collection is not null and large enough.
     */
    public boolean requiredCollection(String name, Collection col, int minSize) {
        boolean result = required(name, col);
        if (result) {
            // As with arrays, only a null collection is recorded in errors. A collection that is
            // too small only makes this return false.
            result = col.size() >= minSize;
        }
        return result;
    }

    private int len(String st) {
        // st must not be null. Every caller checks for null first.
        return st.trim().length();
    }
    
}
