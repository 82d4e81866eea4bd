package cfdp.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of encoding, decoding or checking: a success flag and the messages collected on the
 * way. Warnings leave it ok; an error does not.
 */
public class Result {

    public enum Code { INFO, WARN, ERROR, DEBUG }

    /**
     * Takes each message of a Result (see put).
     */
    public interface Consumer {
        void put(Code code, String text);
    }

    private boolean ok = true;
    /**
     * Parallel to texts: entry i of each belongs to the same message, and add keeps them in step.
     */
    private final List<Code> codes = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();

    public boolean ok() {
        return ok;
    }

    public void warn(String text) {
        add(Code.WARN, text);
    }

    public void error(String text) {
        // Nothing sets ok back, so one error makes the whole result fail.
        ok = false;
        add(Code.ERROR, text);
    }

    private void add(Code code, String text) {
        codes.add(code);
        texts.add(text);
    }

    /**
     * Hands every message, in order, to the consumer.
     */
    public void put(Consumer consumer) {
        for (int i = 0; i < codes.size(); i++)
            consumer.put(codes.get(i), texts.get(i));
    }

    @Override
    public String toString() {
        // Only the texts are joined; the codes are dropped.
        return String.join("; ", texts);
    }
}
