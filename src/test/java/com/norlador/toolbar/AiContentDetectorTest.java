package com.norlador.toolbar;

import static org.junit.Assert.assertEquals;

import com.norlador.toolbar.AiContentDetector.Action;
import com.norlador.toolbar.AiContentDetector.Confidence;
import com.norlador.toolbar.AiContentDetector.Result;

import java.util.Collections;

import org.junit.Test;

public class AiContentDetectorTest {

    private static void assertScore(int score, Action action, Confidence confidence, Result result) {
        assertEquals(score, result.score);
        assertEquals(action, result.action);
        assertEquals(confidence, result.confidence);
    }

    @Test
    public void scoresLabelFrom55AndBlurFrom85() {
        assertScore(0, Action.NONE, Confidence.UNKNOWN, AiContentDetector.analyze(null, null, null, null));
        assertScore(24, Action.NONE, Confidence.UNKNOWN, AiContentDetector.analyze(null, null, null, "https://cdn.example/midjourney/1.png"));
        assertScore(64, Action.LABEL, Confidence.POSSIBLE, AiContentDetector.analyze(null, null, "Software: ComfyUI", null));
        assertScore(84, Action.LABEL, Confidence.POSSIBLE, AiContentDetector.analyze(null, null, "midjourney, seed: 1234, cfg scale 7", null));
        assertScore(86, Action.BLUR, Confidence.LIKELY,
                AiContentDetector.analyze(null, null, "midjourney, seed: 1234", "https://cdn.example/midjourney/1.png"));
    }

    @Test
    public void furtherSignalsRaiseTheStrongestUpTo100() {
        assertScore(90, Action.BLUR, Confidence.LIKELY, AiContentDetector.analyze(null,
                Collections.singletonMap("generator", "Stable Diffusion"), "stable diffusion, steps: 30", null));
        assertScore(100, Action.BLUR, Confidence.LIKELY, AiContentDetector.analyze(
                "AI-generated. As an AI language model I wrote this.",
                Collections.singletonMap("data-ai-generated", "true"),
                "{\"digitalSourceType\": \"trainedAlgorithmicMedia\", \"aiGenerated\": true}", null));
    }

    @Test
    public void explanationsReadWithPolishLetters() {
        assertEquals("Widoczne oznaczenie tre\u015bci AI",
                AiContentDetector.analyze("This picture is AI-generated.", null, null, null).signals.get(0).explanation);
        assertEquals("Tre\u015b\u0107 zawiera jawn\u0105 deklaracj\u0119 modelu AI",
                AiContentDetector.analyze("As an AI language model, I cannot.", null, null, null).signals.get(0).explanation);
        assertEquals("Kod portalu zawiera flag\u0119 tre\u015bci AI",
                AiContentDetector.analyze(null, Collections.singletonMap("AI Generated", "yes"), null, null).signals.get(0).explanation);
    }
}
