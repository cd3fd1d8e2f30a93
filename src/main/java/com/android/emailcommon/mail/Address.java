package com.android.emailcommon.mail;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * One mail address with its name. Address lists are kept packed as RFC 822 text, e.g.
 * "Ann Lee <ann@example.com>, bob@example.com".
 */
public class Address {
    private final String mAddress;
    private final String mPersonal;

    public Address(String address, String personal) {
        mAddress = address;
        mPersonal = personal;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPersonal() {
        return mPersonal;
    }

    public static Address[] unpack(String packed) {
        if (packed == null || packed.trim().isEmpty()) {
            return new Address[0];
        }
        try {
            InternetAddress[] parsed = InternetAddress.parseHeader(packed, false);
            Address[] result = new Address[parsed.length];
            for (int i = 0; i < parsed.length; i++) {
                result[i] = new Address(parsed[i].getAddress(), parsed[i].getPersonal());
            }
            return result;
        } catch (AddressException e) {
            return new Address[0];
        }
    }

    /** The first address of the list; an empty one when the list has none. */
    public static Address unpackFirst(String packed) {
        Address[] addresses = unpack(packed);
        return addresses.length > 0 ? addresses[0] : new Address("", null);
    }
}
