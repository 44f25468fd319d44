/*
 * Provides ready-made Comparators that order javax.mail Message objects, ascending and descending,
 * by date, sender, To recipients, subject, size, flag status or folder name. Each compare casts
 * both arguments to Message, reads the sort key, replaces a null key with a default through date()
 * or text(), and compares the results. A descending comparator swaps the two operands instead of
 * negating the result. Any exception thrown while casting or reading headers is caught and turned
 * into a fixed return value, so a sort keeps going past a bad message. The comparators hold no
 * state and are shared as static constants.
 */
package com.calralia.webmail.message;

import java.util.Comparator;
import java.util.Date;

import javax.mail.Flags;
import javax.mail.Message;

/**
 * A set of useful sorting tools that validates and sorts message headers.
 */
public class WebmailMessageSort {

    /**
     * Sorting type final public static constants.
     */
    public static final Comparator DATE_SENT_UP = new Comparator() {
        // Keys on the sent date and uses the received date only when the sent date is null, so a
        // message with no sent date still sorts by its arrival time.
        public int compare(Object o1, Object o2) {
            try {
                final Message msg1 = (Message)o1;
                final Message msg2 = (Message)o2;
                final Date d1, d2;
                if (msg1.getSentDate() != null)
                    d1 = msg1.getSentDate();
                else
                    d1 = msg1.getReceivedDate();
                if (msg2.getSentDate() != null)
                    d2 = msg2.getSentDate();
                else
                    d2 = msg2.getReceivedDate();
                // A message with neither date sorts as the oldest.
                return date(d1).compareTo(date(d2));
            } catch (Exception e) {
                // Any failure, including a non-Message argument, makes o1 compare as smaller,
                // whichever argument caused it.
                return -1;
            }
        }
    };

    /**
     * Same key choice as DATE_SENT_UP, but newest first.
     */
    public static final Comparator DATE_SENT_DOWN = new Comparator() {
        public int compare(Object o1, Object o2) {
            try {
                final Message msg1 = (Message)o1;
                final Message msg2 = (Message)o2;
                final Date d1, d2;
                if (msg1.getSentDate() != null)
                    d1 = msg1.getSentDate();
                else
                    d1 = msg1.getReceivedDate();
                if (msg2.getSentDate() != null)
                    d2 = msg2.getSentDate();
                else
                    d2 = msg2.getReceivedDate();
                // Operands are swapped for descending order: with d1 at 1000 ms and d2 at 5000 ms
                // the result is positive, so msg1 sorts after msg2.
                return date(d2).compareTo(date(d1));
            } catch (Exception e) {
                // Unlike the ascending variant, a failure here returns 1, so o1 compares as
                // larger.
                return 1;
            }
        }
    };

    /**
     * The order of preference is the reverse of the sent-date comparators: received date first,
     * with the sent date as the fallback.
     */
    public static final Comparator DATE_RECEIVED_UP = new Comparator() {
        public int compare(Object o1, Object o2) {
            try {
                final Message msg1 = (Message)o1;
                final Message msg2 = (Message)o2;
                final Date d1, d2;
                if (msg1.getReceivedDate() != null)
                    d1 = msg1.getReceivedDate();
                else
                    d1 = msg1.getSentDate();
                if (msg2.getReceivedDate() != null)
                    d2 = msg2.getReceivedDate();
                else
                    d2 = msg2.getSentDate();
                return date(d1).compareTo(date(d2));
            } catch (Exception e) {
                return -1;
            }
        }
    };

    /**
     * Descending counterpart of DATE_RECEIVED_UP, with the operands swapped when compared and 1
     * returned on failure.
     */
    public static final Comparator DATE_RECEIVED_DOWN = new Comparator() {
        public int compare(Object o1, Object o2) {
            try {
                final Message msg1 = (Message)o1;
                final Message msg2 = (Message)o2;
                final Date d1, d2;
                if (msg1.getReceivedDate() != null)
                    d1 = msg1.getReceivedDate();
                else
                    d1 = msg1.getSentDate();
                if (msg2.getReceivedDate() != null)
                    d2 = msg2.getReceivedDate();
                else
                    d2 = msg2.getSentDate();
                return date(d2).compareTo(date(d1));
            } catch (Exception e) {
                return 1;
            }
        }
    };

    /**
     * Compares the String that WebmailMessageTools.getPersonalAddresses builds from the From
     * addresses, ignoring case. A null result becomes "", so that message sorts ahead of any named
     * sender.
     */
    public static final Comparator FROM_UP = new Comparator() {
        public int compare(Object o1, Object o2) {
            try {
                final Message msg1 = (Message)o1;
                final Message msg2 = (Message)o2;
                return text(WebmailMessageTools.getPersonalAddresses(msg1.getFrom())).compareToIgnoreCase(
                        text(WebmailMessageTools.getPersonalAddresses(msg2.getFrom())));
            } catch (Exception e) {
                return -1;
            }
        }
    };

    public static final Comparator FROM_DOWN = new Comparator() {
        public int compare(Object o1, Object o2) {
            try {
                final Message msg1 = (Message)o1;
                final Message msg2 = (Message)o2;
                // Operands are swapped for descending order, but a failure still returns -1, as in
                // the ascending variant.
                return text(WebmailMessageTools.getPersonalAddresses(msg2.getFrom())).compareToIgnoreCase(
                        text(WebmailMessageTools.getPersonalAddresses(msg1.getFrom())));
            } catch (Exception e) {
                return -1;
            }
        }
    };

    public static final Comparator TO_UP = new Comparator() {
        public int compare(Object o1, Object o2) {
            try {
                final Message msg1 = (Message)o1;
                final Message msg2 = (Message)o2;
                // Only TO recipients are considered; CC and BCC do not affect the order.
                return text(WebmailMessageTools.getPersonalAddresses(msg1.getRecipients(Message.RecipientType.TO))).compareToIgnoreCase(
                        text(WebmailMessageTools.getPersonalAddresses(msg2.getRecipients(Message.RecipientType.TO))));
            } catch (Exception e) {
                return -1;
            }
        }
    };

    public static final Comparator TO_DOWN = new Comparator() {
        public int compare(Object o1, Object o2) {
            try {
                final Message msg1 = (Message)o1;
                final Message msg2 = (Message)o2;
                return text(WebmailMessageTools.getPersonalAddresses(msg2.getRecipients(Message.RecipientType.TO))).compareToIgnoreCase(
                        text(WebmailMessageTools.getPersonalAddresses(msg1.getRecipients(Message.RecipientType.TO))));
            } catch (Exception e) {
                return -1;
            }
        }
    };

    /**
     * A message without a Subject header sorts as an empty subject.
     */
    public static final Comparator SUBJECT_UP = new Comparator() {
        public int compare(Object o1, Object o2) {
            try {
                final Message msg1 = (Message)o1;
                final Message msg2 = (Message)o2;
                // compareToIgnoreCase makes subjects that differ only in letter case, such as "Re:
                // a" and "RE: A", compare as equal.
                return text(msg1.getSubject()).compareToIgnoreCase(text(msg2.getSubject()));
            } catch (Exception e) {
                return -1;
            }
        }
    };

    public static final Comparator SUBJECT_DOWN = new Comparator() {
        public int compare(Object o1, Object o2) {
            try {
                final Message msg1 = (Message)o1;
                final Message msg2 = (Message)o2;
                return text(msg2.getSubject()).compareToIgnoreCase(text(msg1.getSubject()));
            } catch (Exception e) {
                return -1;
            }
        }
    };

    public static final Comparator SIZE_UP = new Comparator() {

        public int compare(Object o1, Object o2) {
            try {
                final Message msg1 = (Message)o1;
                final Message msg2 = (Message)o2;
                // Message.getSize returns -1 when the size cannot be determined, so such messages
                // sort before every message of known size.
                return new Integer(msg1.getSize()).compareTo(new Integer(msg2.getSize()));
            } catch (Exception e) {
                return -1;
            }
        }
    };

    public static final Comparator SIZE_DOWN = new Comparator() {

        public int compare(Object o1, Object o2) {
            try {
                final Message msg1 = (Message)o1;
                final Message msg2 = (Message)o2;
                // Descending by size, with operands swapped; a failure still returns -1.
                return new Integer(msg2.getSize()).compareTo(new Integer(msg1.getSize()));
            } catch (Exception e) {
                return -1;
            }
        }
    };

    public static final Comparator STATUS_UP = new Comparator() {
        public int compare(Object o1, Object o2) {
            try {
                final Message msg1 = (Message)o1;
                final Message msg2 = (Message)o2;
                // Each message gets a one-character rank: "0" deleted, "1" seen, "2" no listed
                // flag, "3" recent. The first matching flag wins, so a deleted and seen message
                // ranks "0". Ascending order therefore puts deleted messages first and recent
                // unseen ones last.
                String m1 = "2", m2 = "2";

                if (msg1.isSet(Flags.Flag.DELETED))
                    m1 = "0";
                else if (msg1.isSet(Flags.Flag.SEEN))
                    m1 = "1";
                else if (msg1.isSet(Flags.Flag.RECENT))
                    m1 = "3";

                if (msg2.isSet(Flags.Flag.DELETED))
                    m2 = "0";
                else if (msg2.isSet(Flags.Flag.SEEN))
                    m2 = "1";
                else if (msg2.isSet(Flags.Flag.RECENT))
                    m2 = "3";

                // Ranks are single digits, so String comparison gives the same order as a numeric
                // one.
                return m1.compareTo(m2);
            } catch (Exception e) {
                // A failure treats the two messages as having equal status.
                return 0;
            }
        }
    };

    public static final Comparator STATUS_DOWN = new Comparator() {
        public int compare(Object o1, Object o2) {
            try {
                final Message msg1 = (Message)o1;
                final Message msg2 = (Message)o2;
                String m1 = "2", m2 = "2";

                if (msg1.isSet(Flags.Flag.DELETED))
                    m1 = "0";
                else if (msg1.isSet(Flags.Flag.SEEN))
                    m1 = "1";
                else if (msg1.isSet(Flags.Flag.RECENT))
                    m1 = "3";

                if (msg2.isSet(Flags.Flag.DELETED))
                    m2 = "0";
                else if (msg2.isSet(Flags.Flag.SEEN))
                    m2 = "1";
                else if (msg2.isSet(Flags.Flag.RECENT))
                    m2 = "3";

                // Descending status order: recent unseen messages first and deleted ones last.
                return m2.compareTo(m1);
            } catch (Exception e) {
                return 0;
            }
        }
    };

    public static final Comparator FOLDER_UP = new Comparator() {        

        public int compare(Object o1, Object o2) {
            try {
                final Message msg1 = (Message)o1;
                final Message msg2 = (Message)o2;
                // Compares full folder names case-sensitively. Message.getFolder returns null for
                // a message outside any folder, and the resulting NullPointerException is caught.
                return msg1.getFolder().getFullName().compareTo(
                            msg2.getFolder().getFullName());
            } catch (Exception e) {
                // A failure returns 2, so o1 compares as larger in both FOLDER_UP and FOLDER_DOWN.
                return 2;
            }
        }
    };

    public static final Comparator FOLDER_DOWN = new Comparator() {        

        public int compare(Object o1, Object o2) {
            try {
                final Message msg1 = (Message)o1;
                final Message msg2 = (Message)o2;
                return msg2.getFolder().getFullName().compareTo(
                            msg1.getFolder().getFullName());
            } catch (Exception e) {
                return 2;
            }
        }
    };

    /** A missing date sorts as the oldest. */
    private static Date date(Date d) {
        // Maps null to the epoch (0 ms), so a missing date sorts before any date after the epoch.
        return d == null ? new Date(0) : d;
    }

    /** A missing subject or address list sorts as the empty string. */
    private static String text(String s) {
        // Substitutes "" for null so the compareTo and compareToIgnoreCase calls never run on a
        // null receiver.
        return s == null ? "" : s;
    }

}
