/*
 * Checks how an Annotation matches a map of conditions and how init picks its text. Both cases use
 * annotations built by SequenceTest.annot, whose token text is the lowercased type, "drug" here.
 */
package annotation.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class AnnotationTest
{
	@Test
	public void matchAnnotationConditions()
	{
		Annotation annot = SequenceTest.annot(1, "Drug", 0, 7, "negation", "Negated", "codes",
			Arrays.asList("C1", "C2"));
		// "neg.*" matches "Negated", so the expected matching is a full regular expression match
		// that ignores case.
		assertTrue(annot.matchAnnotationConditions(SequenceTest.map("AnnotationType", "Drug",
			"negation", "neg.*")));
		assertFalse(annot.matchAnnotationConditions(SequenceTest.map("AnnotationType", "Vitamin")));
		// "neg" covers only part of "Negated", so the match must span the whole value.
		assertFalse(annot.matchAnnotationConditions(SequenceTest.map("negation", "neg")));
		// A list-valued feature matches when any element matches. Here "c2" matches "C2".
		assertTrue(annot.matchAnnotationConditions(SequenceTest.map("codes", "c2")));
		// A list of condition values matches when any one of them fits.
		assertTrue(annot.matchAnnotationConditions(SequenceTest.map("negation",
			Arrays.asList("affirmed", "negated"))));
		// A feature that is absent fails even the catch-all pattern.
		assertFalse(annot.matchAnnotationConditions(SequenceTest.map("dose", ".*")));
	}

	/**
	 * Applies the conditions with init and checks that the $Text$ feature mirrors getText, then
	 * returns that text.
	 */
	private String initText(Object... condEntries)
	{
		Annotation annot = SequenceTest.annot(1, "Drug", 0, 7, "name", "Aspirin");
		annot.init(SequenceTest.map(condEntries));
		assertEquals(annot.getText(), annot.getFeature("$Text$"));
		return annot.getText();
	}

	@Test
	public void initChoosesText()
	{
		assertEquals("Aspirin", initText("$AnnotationTypeText$", "name"));
		// $Token$ picks the token text, which is "drug" from the lowercased type.
		assertEquals("drug", initText("$AnnotationTypeText$", "$Token$"));
		assertEquals("NSAID", initText("$AnnotationTypeTextLiteral$", "NSAID"));
		// "$$" accepts any value of name and uses that value as the text.
		assertEquals("Aspirin", initText("name", "$$"));
		assertEquals("drug", initText("AnnotationType", "Drug"));
	}
}
