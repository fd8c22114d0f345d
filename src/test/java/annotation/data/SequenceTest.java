/*
 * Builds a Sequence from six Token annotations for "she took vitamin c and zinc". It adds Drug or
 * Vitamin annotations and calls generateTokens with condition maps shaped as SentenceGenerator
 * prepares them. It then checks the masked token string, the string lists and the target ids.
 */
package annotation.data;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SequenceTest
{
	/**
	 * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException when
	 * the last value is read.
	 */
	static Map<String,Object> map(Object... entries)
	{
		Map<String,Object> map = new HashMap<String,Object>();
		for(int i = 0; i < entries.length; i += 2)
		{
			map.put((String)entries[i], entries[i + 1]);
		}
		return map;
	}

	static Annotation annot(int id, String type, long start, long end, Object... features)
	{
		Annotation annot = new Annotation(id, type, start, end, null, map(features));
		// The token text is the lowercased type, so a Drug shows "drug" where token text is used.
		annot.setTokenText(type.toLowerCase());
		return annot;
	}

	// "she took vitamin c and zinc": Token annotations 1 to 6
	private Sequence sequence()
	{
		Sequence sequence = new Sequence();
		int start = 0;
		int id = 1;
		for(String word : "she took vitamin c and zinc".split(" "))
		{
			sequence.addAnnotation(annot(id++, "Token", start, start + word.length(), "kind", "word",
				"string", word));
			start += word.length() + 1;
		}
		return sequence;
	}

	// conditions as SentenceGenerator tags them, the type standing for its AnnotationTypeCond
	private List<Map<String,Object>> condList(Object... entries)
	{
		List<Map<String,Object>> condList = new ArrayList<Map<String,Object>>();
		for(Object entry : entries)
		{
			// Each entry must be a mutable map, because the AnnotationTypeCond key is added to it
			// in place.
			Map<String,Object> condMap = (Map<String,Object>)entry;
			condMap.put("AnnotationTypeCond", condMap.get("AnnotationType"));
			condList.add(condMap);
		}
		return condList;
	}

	@Test
	public void multiTokenAnnotationBecomesOneBaseToken()
	{
		Sequence sequence = sequence();
		// The word offsets are she 0–3, took 4–8, vitamin 9–16, c 17–18, and 19–22 and zinc 23–27.
		// "Tablet" matches "TAB.*" and "Capsule" does not, so only Drug 7, over "vitamin c",
		// becomes one masked token.
		sequence.addAnnotation(annot(8, "Drug", 23, 27, "form", "Capsule"));
		sequence.addAnnotation(annot(7, "Drug", 9, 18, "form", "Tablet"));
		sequence.generateTokens(condList(map("AnnotationType", "Drug", "form", "TAB.*")));

		assertEquals("she took #Drug# and zinc", sequence.getTokensString());
		// generateStringLists masks the target as "##", while getTokensString shows "#Drug#".
		assertEquals(Arrays.asList(Arrays.asList("she", "took", "##", "and", "zinc")),
			sequence.generateStringLists("Drug"));
		assertEquals(Arrays.asList(7), sequence.getTargetIDList());

		// a token running past one annotation's end, the next annotation on the next token
		sequence = sequence();
		// Drug 7 ends at 14, inside "vitamin" (9–16), yet that whole token is masked. Drug 8
		// covers "c" alone.
		sequence.addAnnotation(annot(7, "Drug", 9, 14));
		sequence.addAnnotation(annot(8, "Drug", 17, 18));
		sequence.generateTokens(condList(map("AnnotationType", "Drug")));
		sequence.generateStringLists("Drug");

		assertEquals("she took #Drug# #Drug# and zinc", sequence.getTokensString());
		assertEquals(Arrays.asList(7, 8), sequence.getTargetIDList());
	}

	@Test
	public void earlierConditionClaimsTokensAndAnyValueChoosesText()
	{
		Sequence sequence = sequence();
		sequence.addAnnotation(annot(7, "Drug", 9, 18, "name", "Ascorbic acid"));
		sequence.addAnnotation(annot(8, "Vitamin", 9, 16));
		sequence.addAnnotation(annot(9, "Vitamin", 23, 27));
		// The Drug comes first and claims "vitamin c", so the overlapping Vitamin 8 is dropped.
		// With "$$" and Mask false, the Drug shows its name. Vitamin 9 still masks "zinc".
		sequence.generateTokens(condList(map("AnnotationType", "Drug", "name", "$$", "Mask", false),
			map("AnnotationType", "Vitamin")));

		assertEquals("she took Ascorbic acid and #Vitamin#", sequence.getTokensString());
	}
}
