/*
 * Holds one generated token list with its document, sentence and target ids, plus the Sequence it
 * came from and its index among that Sequence's string lists.
 */
package annotation.data;

import java.util.List;

public class Sentence
{
	private int docID, sentID, targetID;
	private List<String> toks;
	private Sequence sequence;
	/**
	 * Same index SentenceGenerator passes to Sequence.getTargetID to get targetID.
	 */
	private int sequenceIndex;

	public Sentence()
	{
	}

	public Sentence(int docID, int sentID, int targetID, Sequence sequence, int sequenceIndex, List<String> toks)
	{
		this();
		this.docID = docID;
		this.sentID = sentID;
		this.targetID = targetID;
		this.sequence = sequence;
		this.sequenceIndex = sequenceIndex;
		this.toks = toks;
	}

	public int getDocID()
	{
		return docID;
	}

	public void setDocID(int docID)
	{
		this.docID = docID;
	}

	public int getSentID()
	{
		return sentID;
	}

	public void setSentID(int sentID)
	{
		this.sentID = sentID;
	}

	public int getTargetID()
	{
		return targetID;
	}

	public void setTargetID(int targetID)
	{
		this.targetID = targetID;
	}

	public List<String> getToks()
	{
		return toks;
	}

	public void setToks(List<String> toks)
	{
		this.toks = toks;
	}

	public Sequence getSequence()
	{
		return sequence;
	}

	public void setSequence(Sequence sequence)
	{
		this.sequence = sequence;
	}

	/**
	 * Token count; SentenceGenerator compares this value when inserting in sorted order.
	 */
	public int size()
	{
		return toks.size();
	}

	public int getSequenceIndex()
	{
		return sequenceIndex;
	}

	public void setSequenceIndex(int sequenceIndex)
	{
		this.sequenceIndex = sequenceIndex;
	}
}
