/*
 * Reads sentence spans from an annotation table over JDBC and loads the Token and condition-type
 * annotations inside each span into a Sequence. It collects the token lists that Sequence
 * generates as Sentence objects. One of the getSentences methods must run first: it stores the
 * sentence query, prepares the token and text statements, and tags each condition map with its
 * JSON form. Each next call then runs the sentence query for one batch, rebuilds sentMap, sentList
 * and sequenceList, and returns false once no rows remain. At that point it closes the prepared
 * statements and removes the tags.
 */
package annotation.data;

import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nlputils.sequence.SequenceUtilities;

import utils.db.DBConnection;

public class SentenceGenerator
{
	private Connection conn;
	private Gson gson;
	private PreparedStatement pstmtGetToks;
	private PreparedStatement pstmtGetText;

	/**
	 * Maps each sentence string to a {docID:..,id:..} entry for every occurrence. Each next call
	 * rebuilds it, so repeats are found only within one batch.
	 */
	private Map<String,List<String>> sentMap;
	private List<Sentence> sentList;
	private List<Sequence> sequenceList;
	
	private SortType sortType; // determines how sentences are stored
	public enum SortType { NONE, ASC, DESC }
	
	/**
	 * When true, repeated sentence strings are still added to sentList; their ids go into sentMap
	 * either way.
	 */
	private boolean duplicates = false;
	private boolean unmaskTarget = false;
	private boolean punctuationFlag = false;

	/**
	 * Rows fetched per next call; zero or less fetches every sentence in a single call.
	 */
	private int batchSize = -1;
	/**
	 * currBatchIndex is the offset of the next batch. currBatchCount counts finished next calls;
	 * when batching is off, it makes the second call end the iteration.
	 */
	private int currBatchIndex=0, currBatchCount=0;

	private String dbType;
	private String sentenceQuery;
	private String tokQuery;
	private List<Map<String,Object>> annotCondList;
	/**
	 * JSON form of the condition map that has a $Target$ entry, or empty when none has one. It is
	 * passed to Sequence.generateStringLists.
	 */
	private String targetFullTypeName;
	
	public SentenceGenerator()
	{
		gson = new Gson();
	}

	public SentenceGenerator(Connection conn)
	{
		this();
		this.conn = conn;
	}

	public List<Sentence> getSentList()
	{
		return sentList;
	}

	public List<Sequence> getSequenceList()
	{
		return sequenceList;
	}

	public void setConn(Connection conn)
	{
		this.conn = conn;
	}

	public void setDuplicates(boolean duplicates)
	{
		this.duplicates = duplicates;
	}

	public void setUnmaskTarget(boolean unmaskTarget)
	{
		this.unmaskTarget = unmaskTarget;
	}

	public void setPunctuationFlag(boolean punctuationFlag)
	{
		this.punctuationFlag = punctuationFlag;
	}

	public int getNumSentences()
	{
		return sentMap.size();
	}

	public List<String> getIDList(String sentStr)
	{
		return sentMap.get(sentStr);
	}

	public Map<String,List<String>> getSentMap()
	{
		return sentMap;
	}

	public int getBatchSize()
	{
		return batchSize;
	}

	public void setBatchSize(int batchSize)
	{
		this.batchSize = batchSize;
	}

	public String getDbType()
	{
		return dbType;
	}

	public void setDbType(String dbType)
	{
		this.dbType = dbType;
	}

	/**
	 * Only the batch offset returns to zero. currBatchCount is kept, so with batching off next
	 * still reports no more sentences.
	 */
	public void reset()
	{
		currBatchIndex=0;
	}

	// sentences that contain an outcome annotation
	// getSentences with joins
	public void getSentencesAnnotation(String outcomeAnnot, String annotTable, 
		List<Map<String,Object>> annotCondList, SortType sortType)
		throws SQLException
	{
		String reservedQuote = DBConnection.reservedQuote;
							
		// Selects each Sentence annotation a that contains, in the same document, at least one
		// annotation of type outcomeAnnot. distinct keeps a sentence once when it holds several
		// such annotations. Single quotes in outcomeAnnot are doubled for the SQL literal, and the
		// end column is wrapped in DBConnection.reservedQuote.
		String sentQuery = new StringBuilder()
			.append("select distinct a.document_id, a.id, a.start, a.")
			.append(reservedQuote).append("end").append(reservedQuote).append(" ")
			.append("from ").append(annotTable).append(" a, ")
			.append(annotTable).append(" b ")
			.append("where b.annotation_type = '")
			.append(String.valueOf(outcomeAnnot).replace("'", "''")).append("' ")
			.append("and b.start >= a.start and b.").append(reservedQuote)
			.append("end").append(reservedQuote).append(" <= a.")
			.append(reservedQuote).append("end").append(reservedQuote).append(" ")
			.append("and a.document_id = b.document_id ")	
			.append("and a.annotation_type = 'Sentence' ")
			.append("order by a.document_id, a.id").toString();
		getSentencesQuery(sentQuery, annotTable, annotCondList, sortType);
	}
	
	// no join required
	// sentId same as annotId
	public void getSentencesAnnotationNoJoin(String outcomeAnnot, String annotTable, 
		List<Map<String,Object>> annotCondList, SortType sortType)
		throws SQLException
	{
		String reservedQuote = DBConnection.reservedQuote;
							
		// Selects every Sentence annotation, ordered by document and id, as getSentences does.
		String sentQuery = new StringBuilder()
			.append("select distinct document_id, id, start, ").append(reservedQuote)
			.append("end").append(reservedQuote).append(" from ").append(annotTable)
			.append(" where annotation_type = 'Sentence'")
			.append(" order by document_id, id").toString(); 
		getSentencesQuery(sentQuery, annotTable, annotCondList, sortType);
	}
	
	public void getSentences(String annotTable, List<Map<String, Object>> annotCondList, SortType sortType)
			throws SQLException {
		String reservedQuote = DBConnection.reservedQuote;

		String sentQuery = new StringBuilder()
				.append("select distinct document_id, id, start, ").append(reservedQuote).append("end")
				.append(reservedQuote).append(" from ").append(annotTable)
				.append(" where annotation_type = 'Sentence'")
				.append(" order by document_id, id").toString();
		getSentencesQuery(sentQuery, annotTable, annotCondList, sortType);
	}

	/**
	 * The caller's query must return document id, sentence id, start and end as its first four
	 * columns, because next reads them by position.
	 */
	public void getSentencesSentQuery(String sentQuery, String annotTable, 
		List<Map<String,Object>> annotCondList, SortType sortType)
		throws SQLException
	{
		getSentencesQuery(sentQuery, annotTable, annotCondList, sortType);
	}
	
	public void getSentencesQuery(String sentenceQuery, String annotTable, List<Map<String,Object>> annotCondList, 
		SortType sortType)
		throws SQLException
	{
		this.sentenceQuery = sentenceQuery;	
		this.annotCondList = annotCondList;
		this.sortType = sortType;
		// Restarts batching at offset zero for the new query.
		currBatchCount = currBatchIndex =0;
		tokQuery = getTokQuery(annotTable, annotCondList);
		pstmtGetToks = conn.prepareStatement(tokQuery);
		// Fetches the Token annotations inside a span in start order; getAnnotationText joins
		// their string features.
		pstmtGetText = conn.prepareStatement(new StringBuilder()
			.append("select features, start, ").append(DBConnection.reservedQuote)
			.append("end").append(DBConnection.reservedQuote).append(" from ")
			.append(annotTable).append(" where document_id = ? and start >= ? ")
			.append("and ").append(DBConnection.reservedQuote).append("end")
			.append(DBConnection.reservedQuote).append(" <= ? and annotation_type ")
			.append("= 'Token' order by start").toString());
		
		// tag each condition map with its JSON form
		targetFullTypeName = "";
		for(Map<String,Object> condMap : annotCondList)
		{
			// The JSON is built before the tag is added, so it reflects only the original
			// conditions. targetFullTypeName ends up as the last map with a $Target$ entry.
			String annotFullTypeName = gson.toJson(condMap);
			if(condMap.get("$Target$") != null)
			{
				targetFullTypeName = annotFullTypeName;
			}
			condMap.put("AnnotationTypeCond", annotFullTypeName);	
		}
	}

	public boolean next() throws SQLException
	{
		sentMap = new HashMap<String,List<String>>();
		sentList = new ArrayList<Sentence>();
		sequenceList = new ArrayList<Sequence>();
		Statement stmt = conn.createStatement();
		boolean hasNext = false;
		int currDocID = -1;
		String batchClause="";
		// With batchSize 100 the offsets run 0, 100, 200 and so on until a batch returns no rows.
		// With batching off, the first call fetches everything and the second returns false at
		// once after closing the statements and removing the tags.
		if(batchSize > 0)
		{
			batchClause = DBConnection.getBatchClause(currBatchIndex, batchSize); 	
		}	
		else if(currBatchCount > 0)
		{
			stmt.close();
			pstmtGetToks.close();	
			pstmtGetText.close();
			for(Map<String,Object> condMap : annotCondList)
			{
				condMap.remove("AnnotationTypeCond");
			}
			return false;
		}

		ResultSet rs = stmt.executeQuery(new StringBuilder(String.valueOf(sentenceQuery))
			.append(" ").append(batchClause).toString());
		while(rs.next())
		{
			hasNext = true;
			int docID = rs.getInt(1);
			int sentID = rs.getInt(2);
			int start = rs.getInt(3);
			int end = rs.getInt(4);
			if(docID != currDocID)
			{
				currDocID = docID; 
				System.out.println("Doc: " + currDocID);
			}
			
			Sequence sequence = getToks(docID, sentID, start, end); // toks include annotation toks
			sequenceList.add(sequence);
			sequence.setPunctuationFlag(punctuationFlag);
			sequence.generateTokens(annotCondList);
			sequence.setUnmaskTarget(unmaskTarget);
			List<List<String>> stringLists = sequence.generateStringLists(targetFullTypeName);
			for(int i = 0; i < stringLists.size(); i++)
			{
				List<String> toks = stringLists.get(i);
				// Lists of one token or none are reported as too short and are not added.
				if(toks.size() > 1)
				{
					String sentStr = SequenceUtilities.getStrFromToks(toks);
					System.out.println("adding: " + sentStr + "|" + sequence.getDocID() + "|" 
						+ sequence.getTargetID(i));
					addSentence(toks, sequence, i);
				}
				else
				{
					System.out.println("sent too short!");
				}
			}
		}
		rs.close();
		stmt.close();
		currBatchCount++;
		// When batching is off this adds a non-positive number, but the offset is read only when
		// batchSize is positive.
		currBatchIndex += batchSize;
		// An empty batch ends the iteration. Removing the AnnotationTypeCond tags returns the
		// caller's condition maps to their original contents.
		if(!hasNext)
		{
			pstmtGetToks.close();	
			pstmtGetText.close();
			for(Map<String,Object> condMap : annotCondList)
			{
				condMap.remove("AnnotationTypeCond");
			}
		}
		return hasNext;
	}

	/**
	 * Builds a Sequence for one sentence span from the Token and condition-type annotations that
	 * lie wholly inside it, in start order. Each annotation gets the joined Token text of its own
	 * span as tokenText. Long dash runs are dropped at the end.
	 */
	public Sequence getToks(int docID, int sentID, int start, int end) throws SQLException
	{
		Sequence sequence = new Sequence();
		sequence.setDocID(docID);
		sequence.setSentID(sentID);
		pstmtGetToks.setInt(1, docID);
		pstmtGetToks.setInt(2, start);
		pstmtGetToks.setInt(3, end);
		ResultSet rs = pstmtGetToks.executeQuery();
		while(rs.next())
		{
			int id = rs.getInt(1);
			String annotType = rs.getString(2);
			int annotStart = rs.getInt(3);
			int annotEnd = rs.getInt(4);
			String features = rs.getString(5);
			Map<String,Object> map = getFeaturesMap(features);
			Annotation annot = new Annotation(id, annotType, annotStart, annotEnd, features, map);
			String tokenText = getAnnotationText(docID, annotStart, annotEnd);
			annot.setTokenText(tokenText);
			sequence.addAnnotation(annot);
		}
		filterSequence(sequence);
		return sequence;
	}

	/**
	 * Parses a features JSON string into a map. A parse error is printed and leaves the empty map
	 * in place, and a null result from Gson is also replaced by an empty map.
	 */
	private Map<String,Object> getFeaturesMap(String features)
	{
		Map<String,Object> map = new HashMap<String,Object>();
		try
		{
			map = gson.fromJson(features, map.getClass());
		}
		catch(Exception e)
		{
			System.out.println(features);
			e.printStackTrace();
		}
		if(map == null)
		{
			map = new HashMap<String,Object>();
		}
		return map;
	}

	/**
	 * Records the occurrence in sentMap under the sentence string. The Sentence joins sentList
	 * only on the string's first occurrence, or on every occurrence when duplicates is true.
	 */
	private void addSentence(List<String> toks, Sequence sequence, int index)
	{
		Sentence sent = new Sentence(sequence.getDocID(), sequence.getSentID(), 
			sequence.getTargetID(index), sequence, index, toks);
		String sentStr = SequenceUtilities.getStrFromToks(sent.getToks()); 
		List<String> idList = sentMap.get(sentStr);
		if(idList == null)
		{
			idList = new ArrayList<String>();	
			sentMap.put(sentStr, idList);
		}	
		idList.add(new StringBuilder().append("{docID:").append(sent.getDocID())
			.append(",id:").append(sent.getTargetID()).append("}").toString());
		if(idList.size() == 1 || duplicates)
		{
			boolean inserted = false;
			// ASC inserts before the first longer sentence and DESC before the first shorter one,
			// so equal lengths keep arrival order. Example: in ASC with lengths [3,5,5], a new 4
			// goes to index 1 and a new 5 goes to the end.
			if(sortType != SortType.NONE)
			{
				int len = toks.size();	
				for(int i = 0; i < sentList.size(); i++)
				{
					Sentence existing = sentList.get(i); 
					boolean flag;
					if(sortType == SortType.ASC)
					{
						flag = len < existing.size();
					}
					else
					{
						flag = len > existing.size();
					}
					if(flag)
					{
						sentList.add(i, sent);
						inserted = true;
						break;
					}
				}
			}
			if(!inserted)
			{
				sentList.add(sent);
			}
		}
		else
		{
			System.out.println("DUPLICATE!");	
		}
	}

	/**
	 * Fetches Token rows plus one OR clause for each condition's AnnotationType. For conditions
	 * Drug and Dose the filter reads (annotation_type = 'Token' or annotation_type = 'Drug' or
	 * annotation_type = 'Dose').
	 */
	private String getTokQuery(String annotTable, List<Map<String,Object>> annotCondList)
	{
		String reservedQuote = DBConnection.reservedQuote;
		StringBuilder inputTokenQuery = new StringBuilder();	
		for(Map<String,Object> condMap : annotCondList)
		{
			inputTokenQuery.append(" or annotation_type = '")
				.append(String.valueOf(condMap.get("AnnotationType")).replace("'", "''")).append("'");
		}

		return new StringBuilder()
			.append("select id, annotation_type, start, ").append(reservedQuote)
			.append("end").append(reservedQuote).append(", features from ")
			.append(annotTable)
			.append(" where document_id = ? ")
			.append("and start >= ? and ").append(reservedQuote).append("end")
			.append(reservedQuote).append(" <= ? and (annotation_type = 'Token'")
			.append(inputTokenQuery.toString())
			.append(") order by start").toString();
	}

	// drops long runs of dash tokens
	private void filterSequence(Sequence sequence)
	{
		// A run counts as consecutive "-" values of the string feature. A run is removed only when
		// longer than minLen and only when a non-dash token closes it, so a run of exactly five is
		// kept and so is a run that reaches the end of the list.
		List<Annotation> annotList = sequence.getAnnotations("Token");
		boolean inDashes = false; 
		int start = -1;
		int end = -1;
		int index = 0; 
		final int minLen = 5;
		for(int i = 0; i < annotList.size(); i++)
		{
			Annotation annot = annotList.get(i);
			String str = (String)annot.getFeature("string");
			if(str.equals("-"))
			{
				if(!inDashes)
				{
					inDashes = true;
					start = index;
				}
			}
			else
			{
				if(inDashes)
				{
					inDashes = false;
					end = index;
					// Example: a, six dashes, b give start 1 and end 7, and since 6 > 5 the six
					// dashes are removed, leaving a, b.
					if(end-start > minLen)
					{
						for(int j = start; j < end; j++)
						{
							// Removing at start repeatedly shifts later items down, so the scan
							// goes on from the token that ended the run, now at start.
							annotList.remove(start);	
						}
						i = index = start;
					}
				}
			}
			index++;
		}
	}

	/**
	 * Joins the string features of the Token annotations inside the span in start order. One space
	 * goes in wherever a token starts after the previous one ended: "New" at 0–3 and "York" at 4–8
	 * give "New York", and a comma at 8–9 follows with no space.
	 */
	private String getAnnotationText(int docID, int start, int end) throws SQLException
	{
		StringBuilder strBlder = new StringBuilder();
		pstmtGetText.setInt(1, docID);
		pstmtGetText.setInt(2, start);
		pstmtGetText.setInt(3, end);
		int prevEnd = -1;
		ResultSet rs = pstmtGetText.executeQuery();
		while(rs.next())
		{
			String featuresStr = rs.getString(1);
			int textStart = rs.getInt(2);
			int textEnd = rs.getInt(3);
			Map<String,Object> fm = new HashMap<String,Object>();
			fm = gson.fromJson(featuresStr, fm.getClass());
			if(prevEnd >= 0 && (textStart - prevEnd) >= 1)
			{
				strBlder.append(" ");	
			}
			strBlder.append(fm.get("string"));
			prevEnd = textEnd;
		}
		return strBlder.toString().trim();
	}
}
