/*
 * Checks that a dash-separated identifier checks itself. It takes the SHA-256 of its first, fourth
 * and fifth groups and requires that eight hex digits picked from that hash equal the second and
 * third groups joined. computeHash supplies the hash as lowercase hex, and verification keeps each
 * step's pieces and its result in instance fields.
 */
package ru.dratetec.xincal;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Guidverif {

    /**
     * The result and the pieces below are overwritten on each call, so an instance holds only the
     * last check.
     */
    Boolean guigverrez;
    int subch;
    String substr24, substrhash, substrone4,substrtwo4,substrone8,substtwo8;

    public  boolean verification (String guidtable){

        subch = guidtable.indexOf("-");
        // The first dash must sit at index 8, so the first group is exactly eight characters; a
        // string with no dash gives -1 and fails here.
        if ((subch == 8) && (subch != -1)) {

            String[] strm = guidtable.split("-");

            // Exactly five groups are needed, as in "aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee".
            if(strm.length != 5){
                guigverrez = false;
            } else {

                // The hash input is groups one, four and five joined without dashes.
                substr24 = strm[0] + strm[3] + strm[4];

                try {
                    substrhash = computeHash(substr24);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    guigverrez = false;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    guigverrez = false;
                }

                // split("") yields one-character strings, without the leading empty one that older
                // runtimes gave; every eighth entry, up to the last, is taken, four per half, to
                // build eight characters.
                String[] strmhash = substrhash.split("");

                String substrone4 = strmhash[7] + strmhash[15] + strmhash[23] + strmhash[31];

                String substrtwo4 = strmhash[39] + strmhash[47] + strmhash[55] + strmhash[63];

                // Groups two and three together must match the eight picked characters exactly,
                // and the hex is lowercase, so uppercase letters in them fail the check.
                substrone8 = strm[1] + strm[2];

                substtwo8 = substrone4 + substrtwo4;

                if (substrone8.equals(substtwo8)) {
                    guigverrez = true;
                } else {
                    guigverrez = false;
                }
            }

        } else {
            guigverrez = false;
        }

        return guigverrez;
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes of the input as 64 lowercase hex digits, two per
     * byte.
     */
    public String computeHash(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();

        byte[] byteData = digest.digest(input.getBytes("UTF-8"));

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < byteData.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two, so a
            // leading zero survives: byte 0x0a gives 10 + 256 = 266, "10a", then "0a".
            sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }
}
