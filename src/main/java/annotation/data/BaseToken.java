/*
 * Groups the annotations that fall on one token position, keyed by type in insertion order, and
 * keeps a space-joined text for each type. The most recently opened type and its mask decide what
 * getText shows. combine merges two tokens into whichever starts first.
 */
package annotation.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BaseToken
{
	private Map<String,List<Annotation>> annotationMap;
	private int id;
	private long start, end;
	/**
	 * Set only when addAnnotation meets a type for the first time, together with mask; further
	 * annotations of a known type change neither.
	 */
	private String lastAnnotationType;
	/**
	 * Text per type, built by addAnnotation and read by getText(String).
	 */
	private Map<String,String> textMap;
	private String text;

	private boolean mask = true;

	public BaseToken()
	{
		annotationMap = new LinkedHashMap<String,List<Annotation>>();
		textMap = new HashMap<String,String>();
	}

	public BaseToken(int id, long start, long end, String text)
	{
		this();
		this.id = id;
		this.start = start;
		this.end = end;
		this.text = text;
	}

	/**
	 * Files the annotation under its primary type and extends that type's text. A space goes in
	 * only when the new annotation starts after the previous one of the same type ended. Example:
	 * "heart" at 0–5 then "attack" at 6–12 gives "heart attack", while a start of 5 would join
	 * them with no space. The result is trimmed.
	 */
	public void addAnnotation(Annotation annotation)
	{
		String annotType = annotation.getAnnotationType();
		List<Annotation> annotList = annotationMap.get(annotType);
		if(annotList == null)
		{
			annotList = new ArrayList<Annotation>();	
			lastAnnotationType = annotType;
			mask = annotation.getMask();
			annotationMap.put(annotType, annotList);
		}
		long lastIndex = 0;
		if(annotList.size() > 0)
		{
			Annotation lastAnnot = annotList.get(annotList.size()-1);
			lastIndex = lastAnnot.getEnd();
		}
		annotList.add(annotation);
		String annotText = textMap.get(annotType);
		if(annotText == null)
		{
			annotText = "";
		}
		if(lastIndex < annotation.getStart())
		{
			annotText += " ";
		}
		annotText += annotation.getText();
		
		textMap.put(annotType, annotText.trim());
	}

	public int getID()
	{
		return id;
	}
	
	public void setID(int id)
	{
		this.id = id;
	}

	public long getStart()
	{
		return start;
	}

	public void setStart(long start)
	{
		this.start = start;
	}
	
	public long getEnd()
	{
		return end;
	}
	
	public void setEnd(long end)
	{
		this.end = end;
	}
	public String getText()
	{
		// A masked token whose last type is not Token prints as a placeholder; for last type Drug
		// this gives "#Drug#".
		if(mask && !lastAnnotationType.equals("Token"))
		{
			return new StringBuilder().append("#").append(lastAnnotationType)
				.append("#").toString();
		}
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getText(String annotType)
	{
		return textMap.get(annotType);
	}

	public Map<String,List<Annotation>> getAnnotationMap()
	{
		return annotationMap;
	}

	public void setAnnotationMap(Map<String,List<Annotation>> annotationMap)
	{
		this.annotationMap = annotationMap;
	}

	/**
	 * True when the token holds annotations of at most one type.
	 */
	public boolean empty()
	{
		if(annotationMap.size() <= 1)
		{
			return true;
		}
		return false;
	}

	public Iterator<String> getAnnotationTypeIterator()
	{
		return annotationMap.keySet().iterator();
	}

	public String getLastAnnotation()
	{
		return lastAnnotationType;
	}

	public List<Annotation> getLastAnnotations()
	{
		return annotationMap.get(lastAnnotationType);
	}
	public List<Annotation> getAnnotations(String annotType)
	{
		return annotationMap.get(annotType);
	}

	/**
	 * Orders the two tokens by start and stretches the earlier one's end to the later one's end.
	 * Every annotation of the later token is then re-added through addAnnotation, so the per-type
	 * texts, last type and mask update as usual. The earlier token is changed and returned, and it
	 * may be the argument rather than this.
	 */
	public BaseToken combine(BaseToken token)
	{
		BaseToken first = this;
		BaseToken second = token;
		
		if(token.start < start)
		{
			first = token;
			second = this;
		}
		first.end = second.end;

		for(Iterator<String> iter = second.annotationMap.keySet().iterator(); iter.hasNext(); )
		{
			String annotType = iter.next();
			List<Annotation> annotList = second.annotationMap.get(annotType);
			for(Annotation annot : annotList)
			{
				first.addAnnotation(annot);
			}
		}
		return first;
	}
	public boolean isMask()
	{
		return mask;
	}

	public void setMask(boolean mask)
	{
		this.mask = mask;
	}
	public String toString()
	{
		return toString(lastAnnotationType);
	}

	/**
	 * Lists the annotations of the given type, comma separated, then this token's span.
	 */
	public String toString(String annotationType)
	{
		StringBuilder strBlder = new StringBuilder();
		List<Annotation> annotList = annotationMap.get(annotationType);
		for(Annotation annot : annotList)
		{
			strBlder.append(annot.toString()).append(", ");
		}
		strBlder.append("\nstart: ").append(start);
		strBlder.append("\n end: ").append(end);
		return strBlder.toString();
	}
}
