package io.github.fenvotix.gboardgloss;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small surface-form corrections applied to English gloss sentences before
 * they are displayed: to-infinitive insertion, modal cleanup, 3rd-person
 * singular agreement, do-support, past tense and yes/no question inversion
 * driven by the previous Chinese line.
 *
 * <p>Stateless. A handful of regex replacements per call.
 */
public final class Grammar {

	// ── known lexicons ─
	/** Common verbs used by the do-support / to-infinitive / 3sg / past heuristics. */
	static final java.util.Set<String> VERBS = new java.util.HashSet<>(java.util.Arrays.asList(
		"know", "go", "eat", "see", "do", "be", "have", "buy", "sleep", "learn",
		"ask", "say", "tell", "make", "take", "come", "get", "find", "understand",
		"study", "play", "work", "read", "write", "watch", "listen", "help", "try",
		"leave", "rest", "change", "use", "sing", "travel", "drink", "meet", "call",
		"visit", "live", "stay", "wait", "talk", "speak", "think", "give", "look",
		"send", "open", "close", "start", "stop", "finish", "return", "sit", "stand",
		"walk", "run", "swim", "drive", "cook", "wash", "clean", "pay", "sell",
		"borrow", "lend", "marry", "die", "cry", "laugh", "rest", "relax", "shop",
		"dance", "draw", "fly", "move", "join", "win", "lose", "chat", "explain",
		"ask", "answer", "remember", "forget", "believe", "check", "fix", "share",
		"become", "keep", "let", "put", "bring", "show", "hear", "feel", "love",
		"like", "hate", "follow", "choose", "decide", "prepare", "practice",
		"improve", "earn", "save", "spend"));

	static final Pattern TO_INF = Pattern.compile(
		"\\b(want|wants|wanted|need|needs|hope|hopes|plan|plans|try|tries|"
			+ "decide|decided|prepare|forget|remember|learn|begin|start|like|love|hate|going)"
			+ "\\s+([a-z]+)\\b");

	static final Pattern MODAL_TO = Pattern.compile(
		"\\b(can|can't|will|won't|must|should|could|would|may|might|don't|didn't|doesn't) to\\b");

	/**
	 * Anchored at sentence start and lowercase only, so "He eat" and mid-sentence pronouns are not
	 * matched.
	 */
	static final Pattern THIRD = Pattern.compile("^(he|she|it) ([a-z]+)\\b");

	/** Formal-register words mapped to everyday English so the gloss reads
	 *  naturally (e.g. "apprehend" → "understand", "return home" → "go home"). */
	static final java.util.Map<String,String> COMMON = new java.util.HashMap<>();
	static {
		String[] kv = {
			"comprehend", "understand",
			"apprehend", "understand",
			"coin", "money",
			"consume", "eat",
			"return home", "go home",
			"purchase", "buy",
			"inquire", "ask",
			"reside", "live",
		};
		// Entries are key/value pairs, so the array length must stay even.
		for (int i = 0; i < kv.length; i += 2) COMMON.put(kv[i], kv[i+1]);
	}

	/** Past-tense map: common verbs whose English past form is irregular.
	 *  For irregulars we look up here directly; otherwise we check {@link #VERBS}
	 *  and apply the regular-ed rule. Keys are base form. */
	static final java.util.Map<String,String> PAST = new java.util.HashMap<>();
	static {
		String[] kv = {
			"go", "went", "eat", "ate", "see", "saw", "do", "did",
			"have", "had", "buy", "bought", "sleep", "slept", "say", "said",
			"tell", "told", "make", "made", "take", "took", "come", "came",
			"get", "got", "find", "found", "understand", "understood",
			"read", "read", "write", "wrote", "leave", "left",
			"drink", "drank", "meet", "met", "speak", "spoke",
			"think", "thought", "give", "gave", "send", "sent",
			"sit", "sat", "stand", "stood", "run", "ran",
			"swim", "swam", "drive", "drove", "pay", "paid",
			"sell", "sold", "lend", "lent", "draw", "drew",
			"fly", "flew", "win", "won", "lose", "lost",
			"become", "became", "keep", "kept", "put", "put", "let", "let",
			"bring", "brought", "hear", "heard", "feel", "felt",
			"forget", "forgot", "choose", "chose", "spend", "spent",
			"know", "knew", "sing", "sang", "be", "was",
		};
		// Pairs again. "be" maps to "was" whatever the subject.
		for (int i = 0; i < kv.length; i += 2) PAST.put(kv[i], kv[i+1]);
	}

	/**
	 * "I" must be capitalised and the other pronouns lowercase, because matching is
	 * case-sensitive.
	 */
	static final Pattern SUBJ_NOT = Pattern.compile(
		"^(I|you|we|they|he|she|it) not ([a-z]+)\\b");
	static final Pattern MODAL_Q = Pattern.compile(
		"^(I|you|we|they|he|she|it) (can|will|should|must|could|would|may|can't|won't) (.+)$");
	/**
	 * The optional don't/doesn't is skipped, so group 2 is the main verb. Group 3 keeps its
	 * leading space.
	 */
	static final Pattern PRES_Q = Pattern.compile(
		"^(I|you|we|they|he|she|it) (?:don't |doesn't )?([a-z]+)(.*)$");
	/** Subject + first word of the clause, for the past-tense rewrite. */
	static final Pattern PAST_S = Pattern.compile(
		"^(I|you|we|they|he|she|it) ([a-z]+)\\b");

	/**
	 * Undoes {@link #third}: the four irregular forms first, then the rules in order so "studies"
	 * becomes "study" rather than "studie" while "dies" becomes "die". Then "watches" becomes
	 * "watch", "uses" becomes "use" and "eats" becomes "eat". A final "s" after another "s" is
	 * kept, so "miss" is unchanged.
	 */
	static String base(String w) {
		switch (w) {
			case "goes": return "go";
			case "does": return "do";
			case "is":   return "be";
			case "has":  return "have";
		}
		// crude: strip 'ies' -> 'y', 'es' after ss/sh/ch/x/z -> '', 's' -> ''
		return w.replaceAll("(?<=[a-z]{2})(ies)$", "y")
			.replaceAll("(?<=(ss|sh|ch|x|z))es$", "")
			.replaceAll("(?<=[^s])s$", "");
	}

	/**
	 * Case-sensitive: only lowercase pronouns count as third person singular.
	 */
	static boolean is3(String subj) {
		return subj.equals("he") || subj.equals("she") || subj.equals("it");
	}

	// ── public API: collapse / correct the model's English sentence ─────────
	/**
	 * Sanitise the model's English sentence before it is displayed in the strip.
	 * Returns the cleaned string, or null when the line stays malformed. If
	 * {@code prevText} (the previous Chinese line) is a question, the line is
	 * turned into a yes/no question.
	 */
	public static String fix(String line, String prevText) {
		String s = fix(line);
		if (s == null || s.isEmpty()) return s;
		// 0. Replace common awkward formal-register picks with everyday English.
		for (java.util.Map.Entry<String,String> kv : COMMON.entrySet()) {
			// Keys go into the regex unquoted and match lowercase whole words only. A multi-word
			// key like "return home" works because the space is literal.
			s = s.replaceAll("\\b" + kv.getKey() + "\\b", kv.getValue());
		}
		// Agreement and to-insertion run again, so "she purchase" ends as "she buys".
		s = fix(s);

		// 1. repair "X not verb" surfaces.
		Matcher m = SUBJ_NOT.matcher(s);
		if (m.find()) {
			String pron = m.group(1), verb = m.group(2);
			if (verb.equals("be") || verb.equals("is") || verb.equals("am") || verb.equals("are")) {
				String be = pron.equals("I") ? "am" : (is3(pron) ? "is" : "are");
				// "he not be happy" becomes "he is not happy".
				s = pron + " " + be + " not" + s.substring(m.end());
			} else if (VERBS.contains(verb) || VERBS.contains(base(verb)) || verb.matches("want|need|hope|plan")) {
				// "she not eats meat" becomes "she doesn't eat meat". Unknown verbs make the whole
				// line null.
				s = pron + (is3(pron) ? " doesn't " : " don't ") + base(verb) + s.substring(m.end());
			} else return null;
		}

		// 2. do-support normalisation: "don't eats" / "doesn't studies" /
		//    "didn't sees" — drop any -s off a known verb.
		Pattern dos = Pattern.compile("\\b(don't|doesn't|didn't) ([a-z]+)\\b");
		Matcher ds = dos.matcher(s);
		StringBuffer dsb = new StringBuffer();
		while (ds.find()) {
			String aux = ds.group(1);
			String word = ds.group(2);
			// Only known verbs lose their ending, so "didn't sees" becomes "didn't see". Unknown
			// words are kept as written.
			ds.appendReplacement(dsb, aux + " " + (VERBS.contains(base(word)) ? base(word) : word));
		}
		ds.appendTail(dsb);
		s = dsb.toString();

		// A trailing 吗 / 嗎 / ？ / ? on the previous Chinese line marks a question.
		String pt = prevText == null ? "" : prevText.trim();
		// A missing previous line counts as a statement.
		boolean isQuestion = pt.endsWith("吗") || pt.endsWith("嗎") || pt.endsWith("？") || pt.endsWith("?");

		// 3. Past-tense repair. Fires when the previous Chinese line is a
		// statement ending in 了 or containing 过; 不 / 没 / 沒 block the rule.
		if (!isQuestion && (pt.endsWith("了") || pt.contains("过"))
		    && !pt.contains("不") && !pt.contains("没") && !pt.contains("沒")) {
			Matcher pm = PAST_S.matcher(s);
			// Lines that are already negated are left alone. Regular forms: "live" gives "lived",
			// "study" gives "studied", "play" gives "played" because a vowel comes before the
			// y, and "stop" gives "stopped" because one vowel stands before its last consonant.
			if (pm.find() && !s.contains("not") && !s.contains("'t")) {
				String verb = pm.group(2);
				String vb = base(verb);
				String pastForm = null;
				if (PAST.containsKey(vb)) {
					pastForm = PAST.get(vb);
				} else if (VERBS.contains(vb)) {
					pastForm = vb.endsWith("e")
						? vb + "d"
						: (vb.matches(".*[^aeiou]y") ? vb.substring(0, vb.length()-1) + "ied"
							: vb.matches("[^aeiou]*[aeiou][^aeiouwxy]") ? vb + vb.charAt(vb.length()-1) + "ed" : vb + "ed");
				}
				// skip when verb is a modal
				if (pastForm != null && !vb.matches("can|will|must|should")) {
					s = pm.group(1) + " " + pastForm + s.substring(pm.end());
				}
			}
		}

		// 4. question form: modal inversion, BE inversion or do/does inversion.
		if (isQuestion) {
			String q;
			Matcher mq = MODAL_Q.matcher(s);
			if (mq.find()) {
				// "you can swim" becomes "Can you swim".
				q = cap(mq.group(2)) + " " + mq.group(1) + " " + mq.group(3);
			} else {
				Matcher pq = PRES_Q.matcher(s);
				if (!pq.find()) return null;
				String pron = pq.group(1), root = pq.group(2);
				if (root.matches("am|is|are")) {
					// "he is tired" becomes "Is he tired". Group 3 supplies the rest with its
					// leading space.
					q = cap(root) + " " + pron + pq.group(3);
				} else {
					if (!VERBS.contains(base(root)) && !root.matches("want|need|wants|needs")) return null;
					// A negative statement turns into a negative question: "she doesn't like tea"
					// becomes "Doesn't she like tea".
					boolean wantsDo = s.startsWith(pron + " don't ") || s.startsWith(pron + " doesn't ");
					// The root is reduced to its base, so "she eats rice" becomes "Does she eat
					// rice".
					q = (is3(pron) ? "Does" : "Do") + (wantsDo ? "n't " : " ") + pron + " " + base(root) + pq.group(3);
				}
			}
			String out = q.trim();
			// A transitive verb left without an object gets "it".
			if (out.matches("(Do|Does|Don't|Doesn't) \\w+ (like|love|want|need|know|understand|have)")) {
				out = out + " it";
			}
			s = out + "?";
		}

		// 5. sanity: bail when the line is still obviously malformed.
		if (SUBJ_NOT.matcher(s).find()) return null;
		if (s.matches(".*\\b(not|don't|doesn't|didn't)$")) return null;
		return s;
	}

	static String cap(String s) {
		return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	/**
	 * Applies only the English normalisations that need no Chinese context:
	 * to-infinitive insertion, modal "to" removal, 3rd-person singular,
	 * "to to" collapse and whitespace cleanup.
	 */
	public static String fix(String s) {
		// Null and empty input are returned unchanged.
		if (s == null || s.isEmpty()) return s;
		// to-infinitive insertion when the following word is a known verb:
		// "want study" → "want to study".
		Matcher t = TO_INF.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (t.find()) {
			String verb = t.group(1), base = t.group(2);
			boolean insert = VERBS.contains(base);
			// The text is quoted so any "$" or "\" in the sentence is copied literally. "going
			// home" stays unchanged because "home" is not a known verb.
			t.appendReplacement(sb, Matcher.quoteReplacement(insert ? verb + " to " + base : t.group(0)));
		}
		t.appendTail(sb);
		s = sb.toString();
		// Runs after insertion: "can to go" becomes "can go".
		s = MODAL_TO.matcher(s).replaceAll("$1");
		// 3rd-person singular — "she <base-verb> X" → "she <verb-s> X"
		Matcher th = THIRD.matcher(s);
		if (th.find()) {
			// Only a base form from VERBS is inflected, so an already inflected "she eats" is left
			// as it is.
			if (VERBS.contains(th.group(2)) || th.group(2).matches("want|need|hope|plan")) {
				s = th.group(1) + " " + third(th.group(2)) + s.substring(th.end());
			}
		}
		// collapse double-infinitive artefacts
		s = s.replaceAll("\\bto to\\b", "to");
		// trim & collapse whitespace
		s = s.replaceAll("\\s+", " ").trim();
		return s;
	}

	/**
	 * "watch" gives "watches", "study" gives "studies", "play" gives "plays". The four irregular
	 * forms are listed first.
	 */
	static String third(String verb) {
		switch (verb) {
			case "go":  return "goes";
			case "do":  return "does";
			case "be":  return "is";
			case "have": return "has";
			default:
				if (verb.matches(".*(s|sh|ch|x|z)")) return verb + "es";
				if (verb.matches(".*[^aeiou]y")) return verb.substring(0, verb.length() - 1) + "ies";
				return verb + "s";
		}
	}
}
