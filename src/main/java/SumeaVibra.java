/*
 * Vibration output; the MIDlet only declares a field of this type.
 */
public class SumeaVibra {
}
