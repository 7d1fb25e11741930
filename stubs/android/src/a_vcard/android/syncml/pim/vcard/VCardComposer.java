/*
 * Stand-in for the a_vcard library (Android's old android.syncml.pim.vcard vCard code, repackaged),
 * which VCardGenerator uses to write the contacts export. Not on a served repository, so written here
 * with the member the app calls: createVCard, which writes one ContactStruct as vCard 2.1 or 3.0 text.
 */
package a_vcard.android.syncml.pim.vcard;

/**
 * Writes a ContactStruct as the text of one vCard (BEGIN:VCARD ... END:VCARD, CRLF line ends).
 */
public class VCardComposer {

    public static final int VERSION_VCARD21_INT = 1;

    public static final int VERSION_VCARD30_INT = 2;

    private static final String NEWLINE = "\r\n";

    // android.provider.Contacts KIND_* values
    private static final int KIND_EMAIL = 1;
    private static final int KIND_POSTAL = 2;
    private static final int KIND_IM = 3;
    private static final int KIND_ORGANIZATION = 4;

    // android.provider.Contacts.ContactMethods TYPE_* values (home, work, other)
    private static final int TYPE_HOME = 1;
    private static final int TYPE_WORK = 2;

    /**
     * vcardversion is VERSION_VCARD21_INT or VERSION_VCARD30_INT; any other value writes 3.0.
     */
    public String createVCard(ContactStruct struct, int vcardversion) {
        boolean v21 = vcardversion == VERSION_VCARD21_INT;
        StringBuilder builder = new StringBuilder();
        builder.append("BEGIN:VCARD").append(NEWLINE);
        builder.append("VERSION:").append(v21 ? "2.1" : "3.0").append(NEWLINE);

        String name = struct.name == null ? "" : struct.name;
        builder.append("FN:").append(escape(name)).append(NEWLINE);
        builder.append("N:").append(escape(name)).append(";;;;").append(NEWLINE);

        if (struct.phoneList != null) {
            for (ContactStruct.PhoneData phone : struct.phoneList) {
                if (phone.data == null || phone.data.trim().length() == 0) {
                    continue;
                }
                builder.append("TEL");
                appendType(builder, phoneType(phone.type), v21);
                builder.append(":").append(escape(phone.data.trim())).append(NEWLINE);
            }
        }

        if (struct.contactmethodList != null) {
            for (ContactStruct.ContactMethod method : struct.contactmethodList) {
                if (method.data == null || method.data.trim().length() == 0) {
                    continue;
                }
                switch (method.kind) {
                    case KIND_EMAIL:
                        builder.append("EMAIL");
                        appendType(builder, methodType(method.type, "INTERNET"), v21);
                        builder.append(":").append(escape(method.data.trim())).append(NEWLINE);
                        break;
                    case KIND_POSTAL:
                        builder.append("ADR");
                        appendType(builder, methodType(method.type, null), v21);
                        builder.append(":;;").append(escape(method.data.trim())).append(";;;;").append(NEWLINE);
                        break;
                    case KIND_IM:
                        builder.append("X-IM:").append(escape(method.data.trim())).append(NEWLINE);
                        break;
                    case KIND_ORGANIZATION:
                        builder.append("ORG:").append(escape(method.data.trim())).append(NEWLINE);
                        break;
                    default:
                        break;
                }
            }
        }

        if (struct.notes != null) {
            for (String note : struct.notes) {
                if (note != null && note.length() > 0) {
                    builder.append("NOTE:").append(escape(note)).append(NEWLINE);
                }
            }
        }

        builder.append("END:VCARD").append(NEWLINE);
        return builder.toString();
    }

    private static void appendType(StringBuilder builder, String type, boolean v21) {
        if (type == null) {
            return;
        }
        // 2.1 lists each type as its own parameter; 3.0 takes one comma-separated TYPE.
        builder.append(v21 ? ";" + type.replace(",", ";") : ";TYPE=" + type);
    }

    /**
     * ContactsContract.CommonDataKinds.Phone TYPE_* to the vCard TEL type.
     */
    private static String phoneType(int type) {
        switch (type) {
            case 1: // TYPE_HOME
                return "HOME";
            case 2: // TYPE_MOBILE
                return "CELL";
            case 3: // TYPE_WORK
                return "WORK";
            case 4: // TYPE_FAX_WORK
                return v30List("WORK", "FAX");
            case 5: // TYPE_FAX_HOME
                return v30List("HOME", "FAX");
            case 6: // TYPE_PAGER
                return "PAGER";
            default:
                return "VOICE";
        }
    }

    private static String methodType(int type, String base) {
        String kind = null;
        if (type == TYPE_HOME) {
            kind = "HOME";
        } else if (type == TYPE_WORK) {
            kind = "WORK";
        }
        if (base == null) {
            return kind;
        }
        return kind == null ? base : v30List(base, kind);
    }

    private static String v30List(String first, String second) {
        return first + "," + second;
    }

    /**
     * Backslash, comma, semicolon and line breaks are escaped as vCard text requires.
     */
    private static String escape(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\':
                    out.append("\\\\");
                    break;
                case ';':
                    out.append("\\;");
                    break;
                case ',':
                    out.append("\\,");
                    break;
                case '\r':
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                default:
                    out.append(ch);
                    break;
            }
        }
        return out.toString();
    }
}
