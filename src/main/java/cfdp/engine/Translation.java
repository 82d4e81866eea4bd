/*
 * Builds LV values from strings, filestore actions or message types and resolves them back, all
 * through one shared ASCIITranslation returned by get().
 */
package cfdp.engine;

interface Translation {
    final static Translation instance = new ASCIITranslation();
    
    static Translation get() { return instance; }
    
    LV makeLV(String string);
    LV makeLV(FilestoreRequest.Action action, String file, int code);
    LV makeLV(MessageType msgType, String txt, int code);
    boolean resolve(LV lv);
    boolean resolve(FilestoreRequest.Action action, LV lv, int code);
    boolean resolve(MessageType msgType, LV lv, int code);
}
