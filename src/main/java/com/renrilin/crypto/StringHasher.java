/*
 * Hashes passwords with a salt and checks a clear password against a stored hash, using preset
 * hashers that each pair a digest name, a HashStrategy, a SaltStrategy and an iteration count. A
 * check starts from the stored value. getInstanceFromHash asks each preset in turn whether the
 * string is in its format. The chosen hasher then pulls the salt back out, rehashes the clear
 * password with it and compares the strings. Hashing a new password takes a fresh salt from the
 * strategy instead, and the presets are shared statics, so their public setters change them for
 * all users.
 */
package com.renrilin.crypto;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Utf8;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;


/**
 * This class is used to hash a string password and check a string password against a particular hash.
 */
public class StringHasher implements Serializable {

    private static final long serialVersionUID = 1686355972725139707L;

    /**
     * Class logger used by the static methods; verifyMethodsExist logs to the logger it is given
     * instead.
     */
    private static final Logger log = LoggerFactory.getLogger(StringHasher.class.getName());

    /**
     * The name of the algorithm that is considered SHA-1. See java.security packages for details.
     */
    public static final String ALGORITHM_SHA   = "SHA-1";
    /**
     * Digest names accepted by setAlgorithm; the hashing itself is done by the HashStrategy, and
     * this field is used for the availability probe and for messages.
     */
    public static final String ALGORITHM_MD5   = "MD5";
    /**
     * Not a digest name: getInstance maps it to the C42 preset, but setAlgorithm rejects it.
     */
    public static final String ALGORITHM_C42       = "C42";
    public static final String ALGORITHM_SHA512    = "SHA-512";
    /**
     * MessageDigest has no algorithm by this name, so verifyMethodsExist probes SHA-512 in its
     * place.
     */
    public static final String ALGORITHM_PBFDK2_SHA512 = "PBFDK2-SHA-512";

    /**
     * How many iterations to perform when hashing a password.
     */
    private int iterations;

    /**
     * Display name for this encoder.
     */
    private final String name;

    /**
     * The constructor always replaces this default through setAlgorithm.
     */
    private String             algorithm       = ALGORITHM_SHA;

    /**
     * The salt strategy generates and extracts salts; the hash strategy computes, finalizes and
     * recognizes hash strings.
     */
    private SaltStrategy       saltStrategy;
    private HashStrategy       hashStrategy;

    /**
     * Determine if our method calls work - ie (security packages) are there and unchanged
     * @return true if calls are good
     */
    public boolean verifyMethodsExist(Logger log) {
        // Checks run in order and stop at the first failure, logging it and returning false.
        boolean saAlgorithm = SecureRandomUtil.verifyAlgorithm();
        if (!saAlgorithm) {
            log.error("Unable to validate passwords or create password hashes. Missing library, SecureRandom.getInstance(\"SHA1PRNG\").");
            return false;
        }

        try {
            // The instance is discarded; only whether the lookup throws matters.
            MessageDigest.getInstance(ALGORITHM_PBFDK2_SHA512.equals(algorithm) ? ALGORITHM_SHA512 : algorithm);
        } catch (NoSuchAlgorithmException e) {
            log.error("Unable to validate passwords or create password hashes. Missing library, MessageDigest.getInstance(\"SHA-1\").");
            return false;
        }

        /*
         * Check to see if we have the BASE64Encoder or not.
         */
        try {
            // Any Throwable while creating the encoder or decoder counts as the library being
            // absent.
            java.util.Base64.getMimeEncoder();
            java.util.Base64.getMimeDecoder();
        } catch (Throwable e) {
            log.error("Unable to validate passwords or create password hashes. Missing library, " +
                    "sun.misc.BASE64Encoder or BASE64Decoder.");
            return false;
        }
        // everything is ok!!
        return true;
    }

    /**
     * Salted SHA-1 run with 4242 iterations; main round-trips its output through checkPassword.
     */
    public static final StringHasher C42 = new StringHasher(
            "C42 Hasher",
            ALGORITHM_SHA,
            HashStrategy.C42,
            SaltStrategy.buildC42(),
            4242);

    /**
     * getInstance never returns this preset, but getInstanceFromHash tries it first, so stored
     * values in its format can still be checked.
     */
    public static final StringHasher C42V2 = new StringHasher(
            "C42V2 Hasher",
            ALGORITHM_PBFDK2_SHA512,
            HashStrategy.C42V2,
            SaltStrategy.buildC42(),
            50000);

    /**
     * An iteration count of 0 is passed unchanged to HashStrategy.hash.
     */
    public static StringHasher STANDARD_MD5  = new StringHasher(
            "Standard MD5 Hasher",
            ALGORITHM_MD5,
            HashStrategy.STANDARD_MD5,
            SaltStrategy.buildStandard(HashStrategy.STANDARD_MD5),
            0);

    public static StringHasher STANDARD_SHA = new StringHasher(
            "Standard SHA-1 Hasher",
            ALGORITHM_SHA,
            HashStrategy.STANDARD_SHA,
            SaltStrategy.buildStandard(HashStrategy.STANDARD_SHA),
            0);

    /**
     * Only the MD5, SHA-1 and C42 names are mapped; any other name throws.
     */
    public static StringHasher getInstance(String algorithm) {
        if (LangUtils.equals(algorithm, ALGORITHM_MD5)) {
            return STANDARD_MD5;
        } else if (LangUtils.equals(algorithm, ALGORITHM_SHA)) {
            return STANDARD_SHA;
        } else if (LangUtils.equals(algorithm, ALGORITHM_C42)) {
            return C42;
        } else {
            throw new DebugRuntimeException("Unknown " + StringHasher.class.getSimpleName() + " - " + algorithm);
        }
    }

    private static StringHasher getInstanceFromHash(String hashedPw) {
        // The first preset whose format accepts the string wins, so this order sets precedence
        // when several could match.
        if (C42V2.isValidHash(hashedPw)) {
            return C42V2;
        } else if (C42.isValidHash(hashedPw)) {
            return C42;
        } else if (STANDARD_MD5.isValidHash(hashedPw)) {
            return STANDARD_MD5;
        } else if (STANDARD_SHA.isValidHash(hashedPw)) {
            return STANDARD_SHA;
        }

        log.trace("Unable to determine algorithm for hashed password.");
        return null;
    }

    /**
     * Returns the value unchanged when it parses as a known hash, otherwise masks it, so clear
     * passwords are not written to logs.
     */
    public static String logPassword(String password) {
        StringHasher hasher = getInstanceFromHash(password);
        if (hasher != null) {
            return password;
        }
        return "****";
    }

    public static boolean checkPassword(String passwordHashv1, String storedPasswordHash) {
        // Either argument lacking a value fails the check before any hasher lookup.
        if (!LangUtils.hasValue(passwordHashv1) || !LangUtils.hasValue(storedPasswordHash)) {
            return false;
        }

        // Equal strings are accepted only when the stored value matches no known hash format, so a
        // stored hash is never accepted just by passing the hash itself.
        if (LangUtils.equals(passwordHashv1, storedPasswordHash) && getInstanceFromHash(storedPasswordHash) == null) {
            return true;
        }

        StringHasher pwHasher = getInstanceFromHash(storedPasswordHash);
        if (pwHasher == null) {
            return false;
        }

        // The salt is recovered from the stored value so the recomputed hash uses the same salt; a
        // freshly generated salt would not match.
        byte[] salt = pwHasher.getSalt(storedPasswordHash);
        String computedHash = pwHasher.hash(passwordHashv1, salt);
        // Stored values without a leading brace carry no scheme tag, so a tag such as {MD5} or
        // {SSHA} is stripped from the computed hash before comparing, as with the bare values
        // tried in main.
        if (!storedPasswordHash.startsWith("{")) {
            computedHash = computedHash.replaceFirst("\\{(SMD5|MD5|SSHA|SHA|SHA-512)\\}", "");
        }
        log.trace("Comparing password hashes using " + pwHasher.algorithm);
        // Exact, case-sensitive string equality decides the result.
        return computedHash.equals(storedPasswordHash);
    }

    /**
     * Build a new StringHasher
     */
    public StringHasher(String name, String algorithm, HashStrategy hashStrategy, SaltStrategy saltStrategy, int iterations) {
        // Going through the setters applies setAlgorithm's check, so a preset with an unsupported
        // name would throw IllegalArgumentException while the class initializes.
        this.name = name;
        setAlgorithm(algorithm);
        setHashStrategy(hashStrategy);
        setSaltStrategy(saltStrategy);
        setIterations(iterations);
    }

    /**
     * Set the algorithm used for this password encoder.
     * @param algorithm the name of the algorithm. See java.security packages for further details.
     */
    public void setAlgorithm(String algorithm) {
        // Four names pass: SHA-1, MD5, SHA-512 and PBFDK2-SHA-512.
        if (!ALGORITHM_SHA.equals(algorithm) && !ALGORITHM_MD5.equals(algorithm)
            && !ALGORITHM_SHA512.equals(algorithm) && !ALGORITHM_PBFDK2_SHA512.equals(algorithm)) {
            throw new IllegalArgumentException("Algorithm is not currently supported: " + algorithm);
        }

        this.algorithm = algorithm;
    }

    public void setSaltStrategy(SaltStrategy strategy) {
        saltStrategy = strategy;
    }

    public void setHashStrategy(HashStrategy strategy) {
        hashStrategy = strategy;
    }

    /**
     * Reads the salt out of a stored hash string in this hasher's salt format.
     */
    public byte[] getSalt(String hashSalt) {
        return saltStrategy.extractSalt(hashSalt);
    }

    /**
     * Set the number of times we will iterate on a password hash.
     * @param iters number of times we should iterate through the hash process.
     */
    public void setIterations(int iters) {
        iterations = iters;
    }

    /**
     * Delegates format recognition to the hash strategy; getInstanceFromHash relies on it to
     * choose a preset.
     */
    public boolean isValidHash(String hashSalt) {
        return hashStrategy.isValidHash(hashSalt);
    }

    /**
     * Given a plain text password, produce a hashed password. The salt is built in on the fly.
     * @param password plain text password
     * @return hashed password
     */
    public String hash(String password) {
        // The password is turned into UTF-8 bytes before hashing.
        return hash(Utf8.getBytes(password));
    }

    public String hash(byte[] bPassword) {
        // A new salt is taken on each call; checkPassword later recovers it from the returned
        // string.
        byte[] bSalt = saltStrategy.generateSalt();
        return hash(bPassword, bSalt);
    }

    public String hash(String password, byte[] bSalt) {
        return hash(Utf8.getBytes(password), bSalt);
    }

    /**
     * @param password password to hash
     * @param bSalt (optional) salt to mix into the hash; null is treated as no salt.
     * @return the hashed password, or null for an empty password
     */
    public String hash(byte[] password, byte[] bSalt) {
        // A null password is an error, but an empty one yields null rather than a hash.
        if (password == null) {
            throw new IllegalArgumentException("Unable to create password hash. " + "The password is null.");
        }

        if (password.length == 0) {
            return null;
        }

        byte[] bEncardPw = null;

        // A null salt is treated as an empty salt.
        byte[] bSaltPlus = SaltStrategy.EMPTY_BYTE_ARRAY;
        // A null salt is replaced by the shared empty array, so strategies never receive null.
        if (bSalt != null) {
            bSaltPlus = bSalt;
        }

        try {
            // The iteration count is applied inside the strategy, and finalize then builds the
            // output string from the digest and the same salt.
            bEncardPw = hashStrategy.hash(password, bSaltPlus, iterations);
            return hashStrategy.finalize(bEncardPw, bSaltPlus);
        } catch (Throwable e) {
            throw new RuntimeException("Unable to get password hash for algorithm: " + algorithm, e);
        }
    }

    /**
     * Prints sample hashes of one password and runs checkPassword on equal strings, a mismatch,
     * and stored values with and without scheme tags.
     */
    public static void main(String[] args) {
        System.out.println("C42        salt exmaple: " + C42.hash("admin"));
        System.out.println("MD5        salt example: " + STANDARD_MD5.hash("admin"));
        System.out.println("SHA        salt example: " + STANDARD_SHA.hash("admin"));
        compare("admin", "admin");
        compare("yomomma", "asdfdf");
        // b64('<hash>') - no salt
        compare("yomomma", "V66qCJIE0qRoqP0aVIREJw==");
        compare("yomomma", "{MD5}V66qCJIE0qRoqP0aVIREJw==");
        compare("yomomma", "{SMD5}pD8QeaE5Iz96lTiYpUvlkq8WLG4=");
        compare("yomomma", "{SMD5}PMwKHExqc6ahkkIY/nlaPPgRJrTb7xhg");
        compare("yomomma", "{MD5}V66qCJIE0qRoqP0aVIREJw==");
        compare("yomomma", "{SSHA}A2KauZuQtGO0fTlhKBzMtcmOSxXtdwV6");
        compare("yomomma", "{SSHA}zbKEEGR133PwCQegYaflxQGd9y4KOR1XPfEL3g==");
        compare("yomomma", "ERa6r2bWbbLNtMQnDuhVAl6aV4s=");
        compare("yomomma", "{SHA}ERa6r2bWbbLNtMQnDuhVAl6aV4s=");

        StringHasher c42Hasher = C42;
        // Checks a previously generated C42 value; the second test hashes with a new salt and
        // checks that round trip.
        if (checkPassword("admin", "/FkB31Sclr+awjyHLJzNv2kLThw=:eZ5iJTDcc10=")) {
            System.out.println("C42 password compare with an existing generated password works.");
        } else {
            System.out.println("!!! Oops. C42 password compare failed!");
        }
        String hash = c42Hasher.hash("yomomma");
        if (checkPassword("yomomma", hash)) {
            System.out.println("C42 password generation and compare works.");
        } else {
            System.out.println("!!! Oops. C42 password generation and compare failed!");
        }
    }

    /**
     * Reports each check on standard output and never throws for a mismatch.
     */
    private static void compare(String clearPassword, String hashedPassword) {
        if (checkPassword(clearPassword, hashedPassword)) {
            System.out.println(hashedPassword + " matches.");
        } else {
            System.out.println("!!! Oops. " + hashedPassword + " is not a hash for " + clearPassword);
        }
    }

    @Override
    public String toString() {
        // Returns the display name given to the constructor.
        return name;
    }
}
