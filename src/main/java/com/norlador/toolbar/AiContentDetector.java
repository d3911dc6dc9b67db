/*
 * Scores a post for AI-generation evidence using only explicit markers: label phrases in the text,
 * flag and provenance attributes, digital-source-type and generator markers in media metadata, and
 * generator names in the media URL. analyze normalizes each input to trimmed lowercase, runs the
 * pattern checks, and records each hit as a Signal keyed by id through add. aggregate then turns
 * the collected signals into a 0–100 score. Fixed thresholds map that score to an Action and a
 * Confidence, which are returned together in a Result. All working state is local to one call, and
 * the static members hold only constant patterns and keys.
 */
package com.norlador.toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Conservative provenance detector for NorlaDor's AI-content filter.
 *
 * Only explicit labels, provenance metadata, generator attributes and embedded
 * generation settings contribute to the score.
 */
public final class AiContentDetector {

    public enum Action { NONE, LABEL, BLUR }
    public enum Confidence { UNKNOWN, POSSIBLE, LIKELY }

    /**
     * Score cut-offs: 85 or more blurs with LIKELY confidence, 55 to 84 labels as POSSIBLE, and
     * anything lower takes no action. The page script in AiContentFilterScript repeats these
     * numbers as literals.
     */
    static final int LABEL_THRESHOLD = 55;
    static final int BLUR_THRESHOLD = 85;

    /**
     * Label phrases in English and unaccented Polish, matched anywhere in the post text.
     */
    private static final Pattern EXPLICIT_LABEL = Pattern.compile(
            "(?:ai[- ]generated|generated (?:by|with|using) ai|created (?:by|with|using) ai|synthetic media|"
                    + "wygenerowan[aye]? przez ai|utworzon[aye]? (?:przez|z uzyciem|przy uzyciu) ai|"
                    + "stworzon[aye]? (?:przez|z uzyciem|przy uzyciu) ai)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    private static final Pattern MODEL_SELF_DISCLOSURE = Pattern.compile(
            "(?:as an ai language model|jako model jezykowy ai|jako model sztucznej inteligencji)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Generator names matched as substrings with no word boundaries, so a name embedded in a
     * longer token also counts.
     */
    private static final Pattern GENERATOR_NAME = Pattern.compile(
            "(?:stable[ -]?diffusion|automatic1111|comfyui|midjourney|dall[ -]?e(?:[ -]?[23])?|adobe[ -]?firefly|"
                    + "flux(?:[ ._-]?(?:1|pro|dev|schnell))?|ideogram|leonardo[ ._-]?ai|"
                    + "runway(?:ml)?|imagen(?:[ -]?\\d+)?|veo(?:[ -]?\\d+)?|sora)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Generation-setting keys; steps, seed and workflow count only when followed by separators and
     * then a number or an opening brace, for example 'seed: 42'.
     */
    private static final Pattern GENERATION_PARAMETERS = Pattern.compile(
            "(?:negative[ _-]?prompt|cfg[ _-]?scale|sampler(?:[ _-]?name)?|scheduler|denois(?:e|ing)|"
                    + "steps[\\s\"':=]+\\d+|seed[\\s\"':=]+\\d+|workflow[\\s\"':=]+\\{)",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * Digital-source-type values that mark media as generated or as a composite with generated
     * parts.
     */
    private static final Pattern C2PA_CREATED_AI = Pattern.compile(
            "(?:trainedalgorithmicmedia|compositewithtrainedalgorithmicmedia|compositesynthetic)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Flag attribute names treated as explicit, compared after normalizeKey either bare or with a
     * data- prefix.
     */
    private static final String[] EXPLICIT_ATTRIBUTE_KEYS = new String[] {
        "ai-generated", "aigenerated", "is-ai-generated", "is_ai_generated", "isaigenerated",
        "generated-by-ai", "generated_by_ai", "generatedbyai",
        "synthetic-media", "synthetic_media", "syntheticmedia"
    };

    private AiContentDetector() {
    }

    /**
     * Any argument may be null and is then treated as empty. Because attributes is scanned entry
     * by entry, one map can raise several different signals.
     */
    public static Result analyze(String postText, Map<String, String> attributes,
            String mediaMetadata, String mediaUrl) {
        // Keyed by signal id in first-insertion order, so the Result lists signals in the order
        // their checks ran, not by strength.
        Map<String, Signal> signals = new LinkedHashMap<String, Signal>();
        String text = normalize(postText);
        String metadata = normalize(mediaMetadata);
        String url = normalize(mediaUrl);

        if (EXPLICIT_LABEL.matcher(text).find()) {
            add(signals, "visible-declaration", 90, "Widoczne oznaczenie tre\u015bci AI");
        }
        if (MODEL_SELF_DISCLOSURE.matcher(text).find()) {
            add(signals, "model-self-disclosure", 88, "Tre\u015b\u0107 zawiera jawn\u0105 deklaracj\u0119 modelu AI");
        }

        if (attributes != null) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                String key = normalizeKey(entry.getKey());
                String value = normalize(entry.getValue());
                // Several matching entries still yield a single portal-attribute signal, because
                // add keys signals by id.
                if (isExplicitAttribute(key) && isTruthyAiValue(value)) {
                    add(signals, "portal-attribute", 92, "Kod portalu zawiera flag\u0119 tre\u015bci AI");
                }
                // Keys are matched by substring, so any key containing digitalsourcetype or
                // contentorigin qualifies, whatever prefix it carries.
                if ((key.contains("digitalsourcetype") || key.contains("contentorigin"))
                        && C2PA_CREATED_AI.matcher(value).find()) {
                    add(signals, "structured-provenance", 94, "Ustrukturyzowane dane wskazuj\u0105 pochodzenie AI");
                }
                if ((key.contains("generator") || key.contains("software") || key.contains("creatortool"))
                        && GENERATOR_NAME.matcher(value).find()) {
                    add(signals, "generator-attribute", 72, "Atrybut wskazuje znany generator AI");
                }
            }
        }

        if (C2PA_CREATED_AI.matcher(metadata).find()) {
            add(signals, "ai-source-type", 94, "Metadane zawieraj\u0105 typ \u017ar\u00f3d\u0142a generatywnej AI");
        }
        if (containsExplicitJsonFlag(metadata)) {
            add(signals, "embedded-json-flag", 92, "Osadzone dane zawieraj\u0105 aktywn\u0105 flag\u0119 AI");
        }

        // A generator together with generation settings scores 84, and a generator name alone
        // scores 64; settings without a generator add nothing.
        boolean metadataGenerator = GENERATOR_NAME.matcher(metadata).find();
        boolean metadataParameters = GENERATION_PARAMETERS.matcher(metadata).find();
        if (metadataGenerator && metadataParameters) {
            add(signals, "generator-workflow", 84, "Metadane zawieraj\u0105 generator i parametry generowania");
        } else if (metadataGenerator) {
            add(signals, "generator-metadata", 64, "Metadane wskazuj\u0105 narz\u0119dzie generatywne");
        }

        // URL evidence is weak at 24 and on its own stays below LABEL_THRESHOLD, so it only
        // matters as a corroboration bonus.
        if (GENERATOR_NAME.matcher(url).find()) {
            add(signals, "generator-url", 24, "Adres materia\u0142u zawiera nazw\u0119 generatora");
        }

        int score = aggregate(signals);
        Action action = score >= BLUR_THRESHOLD ? Action.BLUR
                : score >= LABEL_THRESHOLD ? Action.LABEL : Action.NONE;
        Confidence confidence = score >= BLUR_THRESHOLD ? Confidence.LIKELY
                : score >= LABEL_THRESHOLD ? Confidence.POSSIBLE : Confidence.UNKNOWN;
        return new Result(score, confidence, action, new ArrayList<Signal>(signals.values()));
    }

    /**
     * Whitespace is stripped so that '"aigenerated" : true' matches the compact marker, and the
     * input is already lowercase from normalize. Only a bare JSON true counts; a quoted "true" or
     * 1 does not.
     */
    private static boolean containsExplicitJsonFlag(String text) {
        if (text.isEmpty()) {
            return false;
        }
        String compact = text.replaceAll("\\s+", "");
        String[] markers = new String[] {
            "\"aigenerated\":true", "\"isaigenerated\":true", "\"generatedbyai\":true",
            "\"syntheticmedia\":true", "\"ai_generated\":true", "\"is_ai_generated\":true"
        };
        for (int i = 0; i < markers.length; i++) {
            if (compact.contains(markers[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact matches only: 'ai-generated' and 'data-ai-generated' pass, while 'x-ai-generated' does
     * not.
     */
    private static boolean isExplicitAttribute(String key) {
        for (int i = 0; i < EXPLICIT_ATTRIBUTE_KEYS.length; i++) {
            if (EXPLICIT_ATTRIBUTE_KEYS[i].equals(key)
                    || ("data-" + EXPLICIT_ATTRIBUTE_KEYS[i]).equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The value must equal one of the listed words or contain a digital-source-type value, so
     * 'false', '0' and an empty string never pass.
     */
    private static boolean isTruthyAiValue(String value) {
        return "true".equals(value) || "1".equals(value) || "yes".equals(value)
                || "ai".equals(value) || "generated".equals(value)
                || "synthetic".equals(value) || C2PA_CREATED_AI.matcher(value).find();
    }

    /**
     * Trims and lowercases, then turns spaces into hyphens, so ' Is AI Generated' becomes
     * 'is-ai-generated'.
     */
    private static String normalizeKey(String value) {
        return normalize(value).replace(' ', '-');
    }

    /**
     * Null becomes an empty string. Locale.ROOT keeps lowercasing independent of the device
     * language.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps one Signal per id. A later call replaces the stored Signal only with a strictly higher
     * strength; equal or lower strengths are ignored.
     */
    private static void add(Map<String, Signal> signals, String id, int strength, String explanation) {
        Signal current = signals.get(id);
        if (current == null || strength > current.strength) {
            signals.put(id, new Signal(id, strength, explanation));
        }
    }

    /**
     * Takes the strongest signal as the base. Each other signal adds its strength/12, clamped to
     * 2..8, with the total bonus capped at 20 and the final score capped at 100. Example: 94, 90
     * and 24 give 94 + 7 + 2 = 103, capped to 100. Signals of 72 and 24 give 72 + 2 = 74, which
     * earns LABEL.
     */
    private static int aggregate(Map<String, Signal> signals) {
        List<Signal> sorted = new ArrayList<Signal>(signals.values());
        // Sorts by descending strength so that the first element becomes the base score.
        Collections.sort(sorted, new Comparator<Signal>() {
            @Override
            public int compare(Signal first, Signal second) {
                return Integer.compare(second.strength, first.strength);
            }
        });

        int score = 0;
        int corroboration = 0;
        boolean first = true;
        for (Signal signal : sorted) {
            if (first) {
                score = signal.strength;
                first = false;
            } else {
                corroboration += Math.min(8, Math.max(2, signal.strength / 12));
            }
        }
        return Math.min(100, score + Math.min(20, corroboration));
    }

    public static final class Signal {
        public final String id;
        public final int strength;
        public final String explanation;

        Signal(String id, int strength, String explanation) {
            this.id = id;
            this.strength = strength;
            this.explanation = explanation;
        }
    }

    /**
     * Outcome of analyze; signals is an unmodifiable view whose entries follow check order.
     */
    public static final class Result {
        public final int score;
        public final Confidence confidence;
        public final Action action;
        public final List<Signal> signals;

        Result(int score, Confidence confidence, Action action, List<Signal> signals) {
            this.score = score;
            this.confidence = confidence;
            this.action = action;
            this.signals = Collections.unmodifiableList(signals);
        }
    }
}
