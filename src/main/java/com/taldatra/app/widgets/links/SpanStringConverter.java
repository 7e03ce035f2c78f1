/*
 * Serializes an Editable's text and its activity-link, bold/italic, underline and web-link spans
 * into one JSON string, and rebuilds an Editable from such a string. spannedToString stores plain
 * text unchanged when no span qualifies; otherwise it writes an object with the text under "t" and
 * a span array under "l". Each entry holds start "s", end "e", a type letter "t" and, for activity
 * links, an id "i" and target code "f". stringToSpanned reverses this and treats non-object or
 * malformed JSON as plain text, while stringToSpannedOrRtf adds an HTML path and returns only the
 * plain text.
 */
package com.taldatra.app.widgets.links;

import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;

import com.taldatra.app.util.Enums.FilterableOfferTypeEnum;
import com.onegravity.rteditor.converter.ConverterHtmlToText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Save to and load spanned string (containing link spans) to/from string.
 */

public class SpanStringConverter {

	/**
	 * Matched against getSimpleName(), so only the simple class name counts: a subclass with
	 * another simple name is not saveable, while a class with one of these names in any package
	 * is.
	 */
	private static final String[] SAVEABLE_SPANS = { 
		// ACTIVITY LINK, STYLE_BOLD / STYLE_ITALIC
		"LinkClickableSpan", "StyleSpan", 
		// UNDERLINE
		"MyUnderlineSpan",
		// WEB LINK
		"MyHttpSpan" };

	/**
	 * Matches a whole string containing something tag-like (a letter after '<' and a later '>') or
	 * one of four entity names; DOTALL lets '.' cross newlines, which matches() needs for
	 * multiline text.
	 */
	private static final Pattern MATCHER_HTML = Pattern.compile(
			"(.*<[a-zA-Z][\\s\\S]*>.*)|(.*&nbsp;.*)|(.*&amp;.*)|(.*&lt;.*)|(.*&gt;.*)", Pattern.DOTALL);

	public static String spannedToString(Editable editable) {
		// check for spans
		Object[] spans = editable.getSpans(0, editable.length(), Object.class);
		int i;
		boolean saveable = false;
		// The break only leaves the inner loop, so scanning goes on, but the result is just
		// whether any span qualified.
		for (i = 0; i < spans.length; i++) {
			String className = spans[i].getClass().getSimpleName();
			for (String saveableSpan : SAVEABLE_SPANS) {
				if (saveableSpan.equals(className)) {
					saveable = true;
					break;
				}
			}
		}

		String ans;
		// Raw text is stored when nothing qualifies, which is why stringToSpanned must accept
		// strings that are not a JSON object.
		if (!saveable) {
			ans = editable.toString();
		} else {
			JSONObject joMaster = new JSONObject();
			try {
				joMaster.put("t", editable.toString());
				JSONArray jaSpans = new JSONArray();
				// activity link
				LinkClickableSpan[] linkSpans = editable.getSpans(0, editable.length(), LinkClickableSpan.class);
				for (i = 0; i < linkSpans.length; i++) {
					// Stores the span's id and target code; targetType must be non-null here,
					// since convert() is called on it directly.
					long activityId = linkSpans[i].getId_2();
					FilterableOfferTypeEnum targetType = linkSpans[i].getTargetType();
					int start = editable.getSpanStart(linkSpans[i]);
					int end = editable.getSpanEnd(linkSpans[i]);
					JSONObject jo = new JSONObject();
					jo.put("t", "l");
					jo.put("i", activityId);
					jo.put("f", targetType.convert());
					jo.put("s", start);
					jo.put("e", end);
					jaSpans.put(jo);
				}
				// style (bold and italic)
				StyleSpan[] styleSpans = editable.getSpans(0, editable.length(), StyleSpan.class);
				for (i = 0; i < styleSpans.length; i++) {
					int start = editable.getSpanStart(styleSpans[i]);
					int end = editable.getSpanEnd(styleSpans[i]);
					JSONObject jo = new JSONObject();
					jo.put("s", start);
					jo.put("e", end);
					// A style other than BOLD or ITALIC, such as BOLD_ITALIC, is still written
					// with "s" and "e" but no "t"; on load such an entry has neither "t" nor "i"
					// and yields no span.
					if (styleSpans[i].getStyle() == Typeface.BOLD) {
						jo.put("t", "b");
					} else if (styleSpans[i].getStyle() == Typeface.ITALIC) {
						jo.put("t", "i");
					} // else - ignore
					jaSpans.put(jo);
				}
				// underline
				MyUnderlineSpan[] underlineSpans = editable.getSpans(0, editable.length(), MyUnderlineSpan.class);
				for (i = 0; i < underlineSpans.length; i++) {
					int start = editable.getSpanStart(underlineSpans[i]);
					int end = editable.getSpanEnd(underlineSpans[i]);
					JSONObject jo = new JSONObject();
					jo.put("s", start);
					jo.put("e", end);
					jo.put("t", "u");
					jaSpans.put(jo);
				}
				// web link
				MyHttpSpan[] httpSpans = editable.getSpans(0, editable.length(), MyHttpSpan.class);
				for (i = 0; i < httpSpans.length; i++) {
					int start = editable.getSpanStart(httpSpans[i]);
					int end = editable.getSpanEnd(httpSpans[i]);
					JSONObject jo = new JSONObject();
					jo.put("s", start);
					jo.put("e", end);
					jo.put("t", "w");
					jaSpans.put(jo);
				}
				
				// Offsets index into the "t" text; e.g. "Hi there" with "there" bold gives an
				// object like {"t":"Hi there","l":[{"s":3,"e":8,"t":"b"}]}.
				joMaster.put("l", jaSpans);
			} catch (JSONException e) {
				// A failed put is only logged; joMaster is still serialized below with whatever
				// keys it already holds.
				e.printStackTrace();
			}
			ans = joMaster.toString();
		}

		return ans;
	}

	@Nullable
	public static String stringToSpannedOrRtf(@Nullable String string) {
		String ans;
		if (string == null) {
			ans = null;
		} else {
			synchronized (MATCHER_HTML) {
				Matcher matcher = MATCHER_HTML.matcher(string);
				// HTML-looking input goes to the editor library's HTML-to-text converter; anything
				// else goes through stringToSpanned, and toString() drops its spans.
				if (matcher.matches()) {
					ans = ConverterHtmlToText.convert(string);
				} else {
					ans = stringToSpanned(string).toString();
				}
			}
		}

		return ans;
	}

	@Nullable
	public static Editable stringToSpanned(@Nullable String string) {
		SpannableStringBuilder ans;
		if (string == null) {
			ans = null;
		} else {
			ans = new SpannableStringBuilder();

			try {

				// first check if it is JSON
				Object obj = new JSONTokener(string).nextValue();
				// Plain text that is not a JSON object is appended unchanged; text that starts
				// like JSON but is malformed, or an empty string, makes nextValue throw and ends
				// in the catch below.
				if (!(obj instanceof JSONObject)) {
					// append text
					ans.append(string);
				} else {
					JSONObject joMaster = (JSONObject) obj;

					String text = joMaster.getString("t");
					ans.append(text);

					// A missing "t" or "l", or a bad entry, throws JSONException, so the whole
					// input then falls back to raw text.
					JSONArray jaSpans = joMaster.getJSONArray("l");
					for (int i = 0; i < jaSpans.length(); i++) {
						JSONObject joSpan = jaSpans.getJSONObject(i);
						int start = joSpan.getInt("s");
						int end = joSpan.getInt("e");
						CharacterStyle cs = null;
						if (joSpan.has("t")) {
							String spanType = joSpan.getString("t");
							if (spanType.equals("b")) {
								cs = new StyleSpan(Typeface.BOLD);
							} else if (spanType.equals("i")) {
								cs = new StyleSpan(Typeface.ITALIC);
							} else if (spanType.equals("u")) {
								cs = new MyUnderlineSpan();
							} else if (spanType.equals("w")) {
								// A web link's URL is the covered text itself; offsets outside the
								// text throw StringIndexOutOfBoundsException, which is not caught
								// here.
								String url = text.substring(start, end);
								cs = new MyHttpSpan(url);
							} else if (spanType.equals("l")) {
								long id = joSpan.getLong("i");
								// "f" is used only when it parses as an Integer; otherwise, or
								// when absent, the target stays POINTS.
								FilterableOfferTypeEnum targetType = FilterableOfferTypeEnum.POINTS; // default
								if (joSpan.has("f") && joSpan.get("f") instanceof Integer) {
									targetType = FilterableOfferTypeEnum.findByValue(joSpan.getInt("f"));
								}
								cs = new LinkClickableSpan(id, targetType);
							}
						} else if (joSpan.has("i")) {
							// span without type but with id is an activity link
							long id = joSpan.getLong("i");
							cs = new LinkClickableSpan(id, FilterableOfferTypeEnum.POINTS); // default
						}
						if (cs != null) {
							// EXCLUSIVE_EXCLUSIVE keeps text typed at either edge of the range out
							// of the span.
							ans.setSpan(cs, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
					}
				}
			} catch (JSONException e) {
				// not valid JSON - keep as plain string
				ans.clear();
				// clear() runs first so text and spans already added are dropped before the raw
				// string is appended.
				ans.append(string);
			}
		}

		return ans;
	}

}
