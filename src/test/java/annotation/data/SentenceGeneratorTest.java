/*
 * Each test rebuilds the annotation table through Example, then inserts rows with addSentence,
 * which lays sentences out one after another. It then calls a getSentences variant, calls next(),
 * and reads the generator's lists. nextID and offset are shared by every insert in a test, so row
 * ids and offsets keep counting across sentences and documents. The expected ids in the assertions
 * depend on that order.
 */
package annotation.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SentenceGeneratorTest
{
	private Connection conn;
	private PreparedStatement pstmtInsert;
	private SentenceGenerator sentGen;
	/**
	 * ids count every row type. For example, "aspirin and ibuprofen help ." takes Sentence 1,
	 * Tokens 2 to 6 and Drugs 7 and 8, so the next sentence starts at id 9.
	 */
	private int nextID = 1, offset = 0;

	@Before
	public void setUp() throws Exception
	{
		// A fresh table per test makes nextID line up with the ids the database stores.
		conn = DriverManager.getConnection(Example.getJdbcUrl());
		Example.createTable(conn);
		pstmtInsert = conn.prepareStatement("insert into annotation "
			+ "(id, document_id, annotation_type, start, `end`, features) values (?, ?, ?, ?, ?, ?)");
		sentGen = new SentenceGenerator(conn);
	}

	@After
	public void tearDown() throws SQLException
	{
		conn.close();
	}

	private int insert(int docID, String annotType, int start, int end, String features) throws SQLException
	{
		pstmtInsert.setInt(1, nextID);
		pstmtInsert.setInt(2, docID);
		pstmtInsert.setString(3, annotType);
		pstmtInsert.setInt(4, start);
		pstmtInsert.setInt(5, end);
		pstmtInsert.setString(6, features);
		pstmtInsert.executeUpdate();
		// Returns the id just used, then moves on to the next one.
		return nextID++;
	}

	/**
	 * Inserts a Sentence row over the space-separated words, a Token row a word, and a Drug row
	 * over each pair of first and last word indexes. Returns the Sentence id.
	 */
	private int addSentence(int docID, String text, int... drugWords) throws SQLException
	{
		String[] words = text.split(" ");
		int[] starts = new int[words.length];
		// The Sentence row is inserted first, so its id comes before its tokens' ids, and its span
		// covers the whole text.
		int sentID = insert(docID, "Sentence", offset, offset + text.length(), "{}");
		for(int i = 0; i < words.length; i++)
		{
			starts[i] = offset;
			// A word made only of \w characters is a word. "-" and "." become punctuation.
			String kind = words[i].matches("\\w+") ? "word" : "punctuation";
			insert(docID, "Token", offset, offset + words[i].length(),
				"{\"kind\":\"" + kind + "\",\"string\":\"" + words[i] + "\"}");
			// The +1 skips the space, which also leaves a one-character gap before the next
			// sentence. "she slept well" spans 0 to 14, so the next sentence starts at 15.
			offset += words[i].length() + 1;
		}
		for(int i = 0; i < drugWords.length; i += 2)
		{
			int last = drugWords[i + 1];
			// In "she took vitamin c daily", the pair (2, 3) gives a Drug from the start of
			// "vitamin" (9) to the end of "c" (18).
			insert(docID, "Drug", starts[drugWords[i]], starts[last] + words[last].length(), "{}");
		}
		return sentID;
	}

	/**
	 * Builds a new single Drug target condition on each call. Extra key and value pairs are added
	 * to it.
	 */
	private List<Map<String,Object>> drugCondList(Object... extra)
	{
		Map<String,Object> condMap = new HashMap<String,Object>();
		condMap.put("AnnotationType", "Drug");
		condMap.put("$Target$", true);
		for(int i = 0; i < extra.length; i += 2)
		{
			condMap.put((String)extra[i], extra[i + 1]);
		}
		return new ArrayList<Map<String,Object>>(Arrays.asList(condMap));
	}

	// runs the first next() of getSentences and returns the sentList as strings
	private List<String> firstStrings(SentenceGenerator.SortType sortType, Object... extra) throws SQLException
	{
		sentGen.getSentences("annotation", drugCondList(extra), sortType);
		assertTrue(sentGen.next());
		List<String> strs = new ArrayList<String>();
		for(Sentence sent : sentGen.getSentList())
		{
			strs.add(String.join(" ", sent.getToks()));
		}
		return strs;
	}

	private List<Integer> sentIDs()
	{
		List<Integer> ids = new ArrayList<Integer>();
		for(Sequence sequence : sentGen.getSequenceList())
		{
			ids.add(sequence.getSentID());
		}
		return ids;
	}

	@Test
	public void getSentencesMasksEachTarget() throws SQLException
	{
		// Two Drugs in one sentence produce two entries, each masking a different target, which
		// gives three entries in all.
		addSentence(1, "aspirin and ibuprofen help .", 0, 0, 2, 2);
		addSentence(2, "she took vitamin c daily", 2, 3);
		List<Map<String,Object>> condList = drugCondList();
		sentGen.getSentences("annotation", condList, SentenceGenerator.SortType.NONE);

		assertTrue(sentGen.next());
		List<Sentence> sentList = sentGen.getSentList();
		assertEquals(3, sentList.size());
		assertEquals("##", sentList.get(0).getToks().get(0));
		assertEquals("##", sentList.get(1).getToks().get(2));
		// Five words become 4 tokens because punctuation is left out unless
		// setPunctuationFlag(true) is called.
		assertEquals(4, sentList.get(1).size());
		assertEquals(Arrays.asList("she", "took", "##", "daily"), sentList.get(2).getToks());
		// 15 is the id of the Drug row in document 2: Sentence 9, Tokens 10 to 14, then Drug 15.
		assertEquals(Arrays.asList("{docID:2,id:15}"), sentGen.getIDList("she took ## daily"));
		assertEquals(3, sentGen.getNumSentences());

		assertFalse(sentGen.next());
		// The generator must not leave its internal AnnotationTypeCond key in the caller's
		// condition map.
		assertFalse(condList.get(0).containsKey("AnnotationTypeCond"));
	}

	@Test
	public void getSentencesAnnotationReadsOnlySentencesWithTheOutcome() throws SQLException
	{
		addSentence(1, "she slept well");
		int withDrug = addSentence(1, "she took aspirin", 2, 2);
		sentGen.getSentencesAnnotation("Drug", "annotation", drugCondList(), SentenceGenerator.SortType.NONE);
		assertTrue(sentGen.next());
		assertEquals(Arrays.asList(withDrug), sentIDs());
	}

	@Test
	public void sentenceQueryDrivesWhatIsRead() throws SQLException
	{
		int first = addSentence(1, "she slept well");
		int second = addSentence(2, "she took aspirin", 2, 2);
		// The NoJoin variant reads every sentence, including one with no Drug.
		sentGen.getSentencesAnnotationNoJoin("Drug", "annotation", drugCondList(), SentenceGenerator.SortType.NONE);
		assertTrue(sentGen.next());
		assertEquals(Arrays.asList(first, second), sentIDs());

		// The supplied query has to return document_id, id, start and end. Here it keeps only the
		// last sentence.
		sentGen.getSentencesSentQuery("select document_id, id, start, `end` from annotation "
			+ "where annotation_type = 'Sentence' order by id desc limit 1", "annotation",
			drugCondList(), SentenceGenerator.SortType.NONE);
		assertTrue(sentGen.next());
		assertEquals(Arrays.asList(second), sentIDs());
	}

	@Test
	public void batchesReadBatchSizeSentencesEach() throws SQLException
	{
		int first = addSentence(1, "she took aspirin", 2, 2);
		int second = addSentence(2, "he took ibuprofen", 2, 2);
		int third = addSentence(2, "they took zinc", 2, 2);
		// With a batch size of 2, three sentences come back as 2 and then 1, and a third next()
		// returns false.
		sentGen.setBatchSize(2);
		sentGen.getSentences("annotation", drugCondList(), SentenceGenerator.SortType.NONE);
		assertTrue(sentGen.next());
		assertEquals(Arrays.asList(first, second), sentIDs());
		assertTrue(sentGen.next());
		assertEquals(Arrays.asList(third), sentIDs());
		assertFalse(sentGen.next());
	}

	@Test
	public void sortsByLengthAndRecordsDuplicates() throws SQLException
	{
		addSentence(1, "she took aspirin today", 2, 2);
		addSentence(1, "took aspirin", 1, 1);
		addSentence(1, "he took aspirin", 2, 2);
		addSentence(2, "took ibuprofen", 1, 1);
		addSentence(2, "aspirin helps", 0, 0);

		// ASC orders sentences by token count. The equal-length "took ##" and "## helps" keep
		// insertion order, and the two identical "took ##" strings appear once.
		assertEquals(Arrays.asList("took ##", "## helps", "he took ##", "she took ## today"),
			firstStrings(SentenceGenerator.SortType.ASC));
		// The ids are those of the Drug rows: 10 in the second sentence and 19 in the fourth.
		assertEquals(Arrays.asList("{docID:1,id:10}", "{docID:2,id:19}"), sentGen.getIDList("took ##"));

		sentGen.setDuplicates(true);
		// With duplicates on, both "took ##" entries are kept, and DESC puts the longest first.
		assertEquals(Arrays.asList("she took ## today", "he took ##", "took ##", "took ##", "## helps"),
			firstStrings(SentenceGenerator.SortType.DESC));
	}

	@Test
	public void unmaskedTargetAndPunctuation() throws SQLException
	{
		addSentence(1, "she took aspirin .", 2, 2);
		sentGen.setUnmaskTarget(true);
		sentGen.setPunctuationFlag(true);
		assertEquals(Arrays.asList("she took [aspirin] ."),
			firstStrings(SentenceGenerator.SortType.NONE, "Mask", false));
	}

	@Test
	public void dropsLongDashRunsAndOneTokenStrings() throws SQLException
	{
		addSentence(1, "aspirin - - - - - - b - - - - - - c", 0, 0);
		addSentence(1, "aspirin - - - - - b", 0, 0);
		addSentence(1, "aspirin", 0, 0);
		sentGen.setPunctuationFlag(true);
		// A run of six dashes is dropped but a run of five is kept. The one-token "aspirin"
		// sentence yields no string, yet it still counts among the three sequences.
		assertEquals(Arrays.asList("## b c", "## - - - - - b"), firstStrings(SentenceGenerator.SortType.NONE));
		assertEquals(3, sentGen.getSequenceList().size());
	}
}
