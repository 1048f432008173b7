/*
 * Byte constants placed in ItgMessage.flag to mark a reply's kind.
 */
package model;

public class MessageFlag {
    public static final byte Normal = 0b00000000;
    public static final byte MicroserviceError = 0b00001010;
    public static final byte CoreError = 0b00010100;
}
