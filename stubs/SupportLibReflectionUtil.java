/*
 * Answers every glue call, returning null for most of them, and stores start scripts in a static
 * map instead of injecting them.
 */
package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.*;

/** Stand-in de la glue du WebView de l'appareil (hôte) pour androidx.webkit : scripts de début de document. */
public class SupportLibReflectionUtil implements InvocationHandler {

	/** Chaque script ajouté, selon ses règles d'origine */
	public static final Map<Set<String>, String> SCRIPTS = new LinkedHashMap<>();

	public static InvocationHandler createWebViewProviderFactory() {
		return new SupportLibReflectionUtil();
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
			case "getSupportedFeatures": return new String[] {"DOCUMENT_START_SCRIPT:1"};
			case "createWebView": return this;
			case "addDocumentStartJavaScript":
				Set<String> rules = new HashSet<>(Arrays.asList((String[]) args[1]));
				// Comme l'appareil, refuser une origine invalide (avec un chemin)
				for (String rule : rules) if (!rule.matches("\\*|[a-z]+://[^/]+")) throw new IllegalArgumentException(rule);
				SCRIPTS.put(rules, (String) args[0]);
		}
		return null;
	}
}
