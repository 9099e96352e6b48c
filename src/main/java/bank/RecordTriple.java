/*
 * Reads name, code and value strings from a ByteStream in that order.
 */
package bank;

import unnamed.ByteStream;

public final class RecordTriple {
    String name;
    String code;
    String value;

    RecordTriple(ByteStream bs) {
        this.name = bs.readString();
        this.code = bs.readString();
        this.value = bs.readString();
    }
}
