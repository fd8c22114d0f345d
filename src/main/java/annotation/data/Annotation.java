/*
 * Represents one annotated span: a primary type plus optional extra types, a start–end range, the
 * raw features string and its parsed feature map, and a display text. Callers set tokenText, then
 * call init with a condition map to choose the display text. init also stores that text under the
 * feature "$Text$". matchAnnotationConditions tests the same kind of condition map against the
 * primary type and the features.
 */
package annotation.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Annotation
{
	private int id;
	/**
	 * The first entry is the primary type returned by getAnnotationType and printed by toString.
	 * The no-argument constructor leaves the list empty, so those calls throw
	 * IndexOutOfBoundsException until a type is set.
	 */
	private List<String> annotationTypes;
	private long start, end;

	private String features;
	private Map<String,Object> featureMap;
	/**
	 * Defaults to true. BaseToken copies it when this annotation opens a new type on a token, and
	 * a masked token prints as a #Type# placeholder.
	 */
	private boolean mask = true;
	private String text;
	/**
	 * Joined text of the Token annotations covering this span; init falls back to it when no
	 * condition yields text.
	 */
	private String tokenText;

	public Annotation()
	{
		this.annotationTypes = new ArrayList<String>();
		this.featureMap = new HashMap<String,Object>();
	}

	/**
	 * Adds annotationType as the primary type and keeps the given featureMap object in place of
	 * the empty one, so setFeature writes into the caller's map.
	 */
	public Annotation(int id, String annotationType, long start, long end, String features, 
		Map<String,Object> featureMap)
	{
		this();
		this.id = id;
		this.annotationTypes.add(annotationType);
		this.start = start;
		this.end = end;
		this.features = features;
		this.featureMap = featureMap;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getAnnotationType()
	{
		return annotationTypes.get(0);
	}

	/**
	 * Replaces only the primary type, or adds it when the list is empty; any further types stay as
	 * they are.
	 */
	public void setAnnotationType(String annotationType)
	{
		if(annotationTypes.size() > 0)
		{
			annotationTypes.set(0, annotationType);
		}
		else
		{
			annotationTypes.add(annotationType);
		}
	}

	public void addAnnotationType(String annotationType)
	{
		annotationTypes.add(annotationType);
	}
	/**
	 * Returns the live list, so changes made by the caller alter this annotation's types.
	 */
	public List<String> getAnnotationTypes()
	{
		return annotationTypes;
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

	public String getFeatures()
	{
		return features;
	}

	public void setFeatures(String features)
	{
		this.features = features;
	}

	public String toString()
	{
		return new StringBuilder().append("id: ").append(id)
			.append("\ntype: ").append(annotationTypes.get(0))
			.append("\nstart: ").append(start).append("\nend: ").append(end)
			.append("\nfeatures: ").append(features).append("\ntext: ")
			.append(text).toString();
	}

	public Map<String,Object> getFeatureMap()
	{
		return featureMap;
	}

	public void setFeatureMap(Map<String,Object> featureMap)
	{
		this.featureMap = featureMap;
	}

	public Object getFeature(String feature)
	{
		return featureMap.get(feature);
	}

	public void setFeature(String key, Object value)
	{
		featureMap.put(key, value);
	}

	public boolean getMask()
	{
		return mask;
	}

	public void setMask(boolean mask)
	{
		this.mask = mask;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	/**
	 * Returns true only when every entry holds. "AnnotationType" must equal the primary type, keys
	 * starting with "$" are skipped, and each other key must name a feature that matches. A
	 * missing feature fails at once, and an empty condition map matches anything.
	 */
	public boolean matchAnnotationConditions(Map<String,Object> condMap)
	{
		for(Map.Entry<String,Object> entry : condMap.entrySet())
		{
			String key = entry.getKey();
			Object value = entry.getValue();
			if(key.equals("AnnotationType"))
			{
				if(!getAnnotationType().equals(value))
				{
					return false;
				}
			}
			else if(key.startsWith("$"))
			{
				// reserved keys are not matched against features
			}
			else
			{
				// Both sides are turned into lists so a single value and a list are handled alike:
				// the key holds when any condition value matches any feature value.
				List<Object> valueList = new ArrayList<Object>();
				List<Object> annotValueList = new ArrayList<Object>();
				if(!(value instanceof List))
				{
					valueList = new ArrayList<Object>();
					valueList.add(value);
				}
				else
				{
					valueList = (List<Object>)value;
				}
				
				Object annotValue = getFeature(key);
				if(annotValue == null)
				{
					return false;
				}
				if(!(annotValue instanceof List))
				{
					annotValueList = new ArrayList<Object>();
					annotValueList.add(annotValue);
				}
				else
				{
					annotValueList = (List<Object>)annotValue;
				}
				boolean flag = false;
				Pattern patt = Pattern.compile("");
				for(Object obj1 : valueList)
				{
					if(obj1 instanceof String)
					{
						// A string condition is compiled as a case-insensitive regex that must
						// match the whole lowercased feature value; for example "diab.*" matches
						// the feature "Diabetes". Non-string pairs are compared with equals.
						patt = Pattern.compile((String)obj1, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
					}
					for(Object obj2 : annotValueList)
					{
						if(obj1 instanceof String && obj2 instanceof String)
						{
							Matcher matcher = patt.matcher(((String)obj2).toLowerCase());
							if(matcher.matches())
							{
								flag = true;
								break;
							}
						}
						else if(obj1.equals(obj2))
						{
							flag = true;
							break;
						}
					}
				}
				if(flag == false)
				{
					return false;
				}
			}
		}	
		return true;
	}

	/**
	 * Takes the display text from the first entry, in map iteration order, that has one of three
	 * forms. Key "$AnnotationTypeText$" uses tokenText for value "$Token$" and otherwise the
	 * feature named by the value. Key "$AnnotationTypeTextLiteral$" uses the value itself. Any key
	 * whose value is "$$" uses the feature with that key.
	 */
	public void init(Map<String,Object> condMap)
	{
		for(Map.Entry<String,Object> entry : condMap.entrySet())
		{
			if(entry.getKey().equals("$AnnotationTypeText$"))	
			{
				if(entry.getValue().equals("$Token$"))	
				{
					text = tokenText;
				}
				else
				{
					text = (String)featureMap.get(entry.getValue());
				}
				break;
			}
			else if(entry.getKey().equals("$AnnotationTypeTextLiteral$"))	
			{
				text = (String)entry.getValue();
				break;
			}
			else if(entry.getValue().equals("$$"))
			{
				text = (String)featureMap.get(entry.getKey());
				break;
			}
		}
		// text is not cleared beforehand, so a map that selects nothing keeps the earlier text
		// unless that text is null or empty.
		if(text == null || text.length() == 0)
		{
			text = tokenText;
		}
		// Stores the chosen text as a feature so later conditions can refer to it.
		featureMap.put("$Text$", text);
	}
	public String getTokenText()
	{
		return tokenText;
	}
	public void setTokenText(String tokenText)
	{
		this.tokenText = tokenText;
	}
}
