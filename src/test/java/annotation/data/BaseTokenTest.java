/*
 * Checks that a BaseToken shows an added Drug annotation as a "#Drug#" mask. It also checks that
 * combine merges the span and Token text of two tokens.
 */
package annotation.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class BaseTokenTest
{
	@Test
	public void addAnnotationMasksAndCombineMerges()
	{
		Annotation vitamin = SequenceTest.annot(1, "Token", 0, 7);
		vitamin.setText("vitamin");
		Annotation c = SequenceTest.annot(2, "Token", 8, 9);
		c.setText("c");
		BaseToken first = new BaseToken(1, 0, 7, "vitamin");
		first.addAnnotation(vitamin);
		BaseToken second = new BaseToken(2, 8, 9, "c");
		second.addAnnotation(c);
		assertEquals("vitamin", first.getText());

		first.addAnnotation(SequenceTest.annot(3, "Drug", 0, 9));
		assertEquals("#Drug#", first.getText());
		// combine returns the token passed in, with its end extended from 7 to 9, and
		// getText("Token") joins both words.
		assertSame(first, second.combine(first));
		assertEquals(9, first.getEnd());
		assertEquals("vitamin c", first.getText("Token"));

		// With masking off, the text goes back to the first token's own word, not the merged
		// "vitamin c".
		first.setMask(false);
		assertEquals("vitamin", first.getText());
	}
}
