/*
 * Turns serializable objects into Java serialization bytes and back, optionally as Base64 text,
 * and deep-copies an object by a round trip through bytes. encode and decode put Base64 around
 * serialize and unserialize, and copy chains serialize into unserialize. The main method is a
 * small self-check that prints the byte sizes and the values read back.
 */
package com.renrilin.io;

import com.renrilin.utils.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Will serialize and unserialize as Base64 strings.
 * CONTRACT: All objects serialized should have a UID.
 *
 */
public class Serializer {

    public static Object unserialize( byte[] bytes ) throws IOException, ClassNotFoundException {
        return unserialize( bytes, null );
    }

    /**
     * Reads the object with filter as the stream's object input filter; null keeps the stream's
     * default.
     */
    public static Object unserialize( byte[] bytes, ObjectInputFilter filter ) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream( bytes );
        ObjectInputStream serIn = new ObjectInputStream( new BufferedInputStream( bis ) );
        if ( filter != null ) {
            // Set before readObject, because the stream refuses a filter change once reading has
            // begun.
            serIn.setObjectInputFilter( filter );
        }
        Object obj = serIn.readObject();
        serIn.close();
        return obj;
    }

    public static byte[] serialize( Object o ) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream serOut = new ObjectOutputStream( new BufferedOutputStream( bos ) );
        serOut.writeObject( o );
        // Closing flushes the BufferedOutputStream into bos; reading bos before this would miss
        // buffered bytes.
        serOut.close();
        return bos.toByteArray();
    }

    public static Object decode( String toDecode ) throws IOException,
            ClassNotFoundException {
        Base64 encoder = new Base64();
        byte[] bytes = encoder.decode( toDecode );
        // The text must be what encode produced, since the bytes are read back as one serialized
        // object.
        return unserialize( bytes );
    }

    public static String encode( Object toEncode ) throws IOException {
        Base64 encoder = new Base64();
        byte[] bytes = serialize( toEncode );
        return encoder.encode( bytes );
    }

    /**
     * A deep copy: o and everything it reaches must be serializable, else serialize throws
     * NotSerializableException.
     */
    public static Object copy( Object o ) throws IOException, ClassNotFoundException {
        byte[] bytes = serialize( o );
        return unserialize( bytes );
    }

    public static void main( String[] args ) throws Throwable {
        String testString = Serializer.class.getName();
        Integer testInteger = new Integer( 42 );

        byte[] sbytes = serialize( testString );
        byte[] ibytes = serialize( testInteger );

        System.out.println( "testString=" + sbytes.length );
        System.out.println( "testInteger=" + ibytes.length );

        testString = (String) unserialize( sbytes );
        testInteger = (Integer) unserialize( ibytes );

        System.out.println( "testString=" + testString );
        System.out.println( "testInteger=" + testInteger );
    }
}
