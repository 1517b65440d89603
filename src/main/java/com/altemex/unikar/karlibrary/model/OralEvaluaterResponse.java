package com.altemex.unikar.karlibrary.model;

import java.util.List;

/**
 * Answer of the oral evaluation server: one line per sentence read, with its score.
 */
public class OralEvaluaterResponse {
    private EngineResult engineResult;

    public EngineResult getEngineResult() {
        return engineResult;
    }

    public static class EngineResult {
        private List<Line> lines;

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private String sample;
        private String usertext;
        private float score;

        public String getUsertext() {
            return usertext;
        }

        public float getScore() {
            return score;
        }
    }
}
