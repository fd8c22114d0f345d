package annotation.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents a sequence of base tokens for a given sentence.  This is generated
 * from the annotations of a sentence.
 */
public class Sequence {
	private Map<String, List<Annotation>> annotationMap;
	private List<BaseToken> tokens;
	private int docID;
	private int sentID;
	private List<Integer> targetIDList;
	private List<Annotation> targetAnnotationList;
	private List<Integer> targetIndexes;
	private boolean unmaskTarget = false;
	private boolean punctuationFlag = false;
	
	public Sequence() {
		annotationMap = new HashMap<String, List<Annotation>>();
		tokens = new ArrayList<BaseToken>();
	}
	
	public int getDocID() {
		return docID;
	}
	
	public void setDocID(int docID) {
		this.docID = docID;
	}
	
	public int getSentID() {
		return sentID;
	}
	
	public void setSentID(int sentID) {
		this.sentID = sentID;
	}
	
	public int getTargetID(int index) {
		return targetIDList.get(index);
	}
	
	public List<Integer> getTargetIDList() {
		return targetIDList;
	}
	
	public List<BaseToken> getTokens() {
		return tokens;
	}
	
	public void setTokens(List<BaseToken> tokens) {
		this.tokens = tokens;
	}
	
	public List<Annotation> getAnnotations(String annotationType) {
		return annotationMap.get(annotationType);
	}
	
	public void setAnnotations(String annotationType, List<Annotation> annotationList) {
		annotationMap.put(annotationType, annotationList);
	}
	
	/**
	 * Keeps each type's list sorted by start. An annotation with the same start as existing ones
	 * goes after them, so insertion order is kept among equal starts.
	 */
	public void addAnnotation(Annotation annotation1) {
		List<Annotation> annotList = annotationMap.get(annotation1.getAnnotationType());
		if (annotList == null) {
			annotList = new ArrayList<Annotation>();
			annotationMap.put(annotation1.getAnnotationType(), annotList);
		}
		
		boolean added = false;
		for (int i = 0; i < annotList.size(); i++) {
			Annotation annotation2 = annotList.get(i);
			if (annotation2.getStart() > annotation1.getStart()) {
				annotList.add(i, annotation1);
				added = true;
				break;
			}
		}
		if (!added)
			annotList.add(annotation1);
	}
	
	public void setUnmaskTarget(boolean unmaskTarget) {
		this.unmaskTarget = unmaskTarget;
	}
	
	public void setPunctuationFlag(boolean punctuationFlag) {
		this.punctuationFlag = punctuationFlag;
	}
	
	public List<Annotation> getTargetAnnotationList() {
		return targetAnnotationList;
	}
	
	public List<Integer> getTargetIndexes() {
		return targetIndexes;
	}
	
	/**
	 * Generates the list of base tokens using all the annotations associated with this
	 * sequence.
	 * @param targetCondList
	 */
	public void generateTokens(List<Map<String, Object>> targetCondList) {
		// Assumes "Token" annotations exist and that every token has "kind" and "string" features.
		// A missing list or feature throws.
		List<Annotation> tokenAnnots = annotationMap.get("Token");
		
		tokens.clear();
		for (Annotation tokenAnnot : tokenAnnots) {
			String annotStr = null;
			
			// Match targetCondList to get any annotations representing the same set of words
			// under a different type
			for (Map<String, Object> condMap : targetCondList) {
				annotStr = getAnnotationText(condMap, tokenAnnot);
			
				if (annotStr != null)
					break;
			}
			
			// Create a base token only for words, numbers and (if enabled) punctuation
			String kind = (String) tokenAnnot.getFeature("kind");
			if (kind.equals("word") || kind.equals("number") || 
					(kind.equals("punctuation") && punctuationFlag)) {
				if (annotStr == null)
					annotStr = ((String)tokenAnnot.getFeature("string")).toLowerCase();
				
				// The annotation itself is given the lower-cased text, not only the new BaseToken.
				tokenAnnot.setText(annotStr);
				
				BaseToken token = new BaseToken(tokenAnnot.getId(), tokenAnnot.getStart(), tokenAnnot.getEnd(), annotStr);
				token.addAnnotation(tokenAnnot);
				tokens.add(token);
			}
		}
		
		// Conditions are applied in list order. Tokens merged by an earlier condition keep their
		// new last annotation, which stops later conditions from claiming them.
		for (Map<String, Object> targetCondMap : targetCondList) {
			// Get all annotations matching the condition map
			List<Annotation> annotationList = getAnnotationsFromCondMap(targetCondMap);
			
			if (annotationList != null) {
				addAnnotationsToTokens(annotationList);
			}
		}
	}
	
	/**
	 * Generates list of string lists from this sequence.
	 * @param annotTypeName
	 * @return List<List<String>>
	 */
	public List<List<String>> generateStringLists(String annotTypeName) {
		List<List<String>> stringLists = new ArrayList<List<String>>();
		BaseToken token;
		
		// Get the list of target token IDs and indexes for this annotation type
		targetIDList = new ArrayList<Integer>();
		targetAnnotationList = new ArrayList<Annotation>();
		targetIndexes = new ArrayList<Integer>();
		for (int i = 0; i < tokens.size(); i++) {
			token =  tokens.get(i);
			if (token.getLastAnnotation().equals(annotTypeName)) {
				targetIndexes.add(i);
				targetIDList.add(token.getID());
				targetAnnotationList.add(token.getLastAnnotations().get(0));
			}
		}
		
		List<String> stringListOrig = new ArrayList<String>();
		for (int i = 0; i < tokens.size(); i++) {
			token = tokens.get(i);
			stringListOrig.add(token.getText());
		}
		
		for (int index : targetIndexes) {
			List<String> stringList = new ArrayList<String>();
			
			for (int i = 0; i < stringListOrig.size(); i++) {
				String tok = stringListOrig.get(i);
				
				if (i == index) {
					if (!unmaskTarget)
						stringList.add("##");
					else
						stringList.add("[" + tok + "]");
				}
				else {
					stringList.add(tok);
				}
			}
			stringLists.add(stringList);
		}
		return stringLists;
	}
	
	/**
	 * Returns the base tokens of this sequence with their last annotation type in a string form.
	 */
	public String getTokensStringAnnotations() {
		StringBuilder strBlder = new StringBuilder();
    	
    	for (BaseToken token : tokens) {
    		String semType = "";
    		if (token.getLastAnnotation().equals("MetaMap"))
    			semType = (String) token.getLastAnnotations().get(0).getFeature("SemanticTypesString");
    		strBlder.append(token.getText() + "|" + token.getLastAnnotation() + "|" + semType + " ");
    	}
    	
    	return strBlder.toString();
	}
	
	/**
	 * Returns the base tokens of this sequence in a string form.
	 */
	public String getTokensString() {
		StringBuilder strBlder = new StringBuilder();
    	
    	for (BaseToken token : tokens) {
    		strBlder.append(token.getText() + " ");
    	}
    	
    	return strBlder.toString().trim();
	}
	
	/**
	 * Both start and end are inclusive indexes into the token list.
	 */
	public String getTokensString(int start, int end) {
		StringBuilder strBlder = new StringBuilder();
    	
    	for (int i = start; i <= end; i++) {
    		BaseToken token = tokens.get(i);
    		strBlder.append(token.getText() + " ");
    	}
    	
    	return strBlder.toString().trim();
	}
	
	public String getTokensStringFull(String annotationType) {
        StringBuilder strBlder = new StringBuilder();
        
        for (BaseToken token : tokens) {
            strBlder.append(token.toString(annotationType) + "\n");
        }
        
        return strBlder.toString();
    }
	
	/**
	 * Only the annotations are cleared; the generated tokens stay.
	 */
	public void clear() {
		annotationMap.clear();
	}
	
	/**
	 * Returns a list of annotations matching the conditions specified in the target conditional map.
	 * @param condMap
	 * @return List<Annotation>
	 */
	private List<Annotation> getAnnotationsFromCondMap(Map<String, Object> condMap) {
		List<Annotation> annotList = new ArrayList<Annotation>();
		String annotTypeCond = (String) condMap.get("AnnotationTypeCond");
		List<Annotation> annotTypeList = annotationMap.get(condMap.get("AnnotationType"));
		
		if (annotTypeList != null) {
			for (Annotation annot : annotTypeList) {
				if (matchAnnotationConditions(condMap, annot)) {
					// The matched annotation is modified in place: its type is renamed to the
					// AnnotationTypeCond value, so later lookups by the old type still return this
					// same object.
					annot.setAnnotationType(annotTypeCond);
					annot.init(condMap);
					Boolean mask = (Boolean) condMap.get("Mask");
					if (mask != null)
						annot.setMask(mask);
					annotList.add(annot);
				}
			}
		}
		return annotList;
	}
	
	/**
	 * Merges annotations into the token list by walking both lists in start order, like a merge
	 * step. Both lists must be sorted by start for this to work. A run of consecutive tokens that
	 * overlap one annotation and still carry "Token" as their last annotation is collapsed into
	 * the first token of the run. That token takes the annotation's id and text.
	 */
	private void addAnnotationsToTokens(List<Annotation> annotList) {
		if (tokens.size() == 0 || annotList.size() == 0)
			return;
		
		int i = 0, j = 0, overlapStart = -1;
    	boolean overlap = false;
    	Annotation annot = null, overlapAnnot = null;
    	
    	while (i < tokens.size() && j < annotList.size()) {
    		BaseToken token = tokens.get(i);
    		annot = annotList.get(j);
      	
    		if (overlaps(token, annot)) {
    			// Only tokens not yet claimed by another annotation join a run. A token already
    			// merged by an earlier condition breaks the run.
    			if (token.getLastAnnotation().equals("Token")) {
    				if (overlap == false) {
    					overlap = true;
    					overlapStart = i;
    					overlapAnnot = annot;
    				}
    			}
    			else
    				overlap = false;
    		}
    		else {
    			// Since it's an overlap, we combine all Token annotation into a single annotation
    			if (overlap) {
    				BaseToken overlapToken = tokens.get(overlapStart);
    				overlapToken.addAnnotation(overlapAnnot);
    				overlapToken.setID(overlapAnnot.getId());
    				overlapToken.setText(overlapAnnot.getText());
    				
    				// The loop always reads and removes the element at overlapStart+1, since each
    				// removal shifts the later tokens left. For a run of 3 tokens at indexes 4..6
    				// with i=7, it runs twice, merging tokens 5 and 6 into token 4.
    				for (int index = overlapStart + 1; index < i; index++) {
    					//combine the token with the first entity
    					overlapToken.combine(tokens.get(overlapStart+1));
    					//remove the entity
    					tokens.remove(overlapStart+1);
    				}
    				
    				// Indexes after the run have shifted, so i is reset to the token just after
    				// the merged one. A run of one token that is still at i keeps i.
    				i = Math.min(i, overlapStart + 1);
    			}
    			overlap = false;
    		}
    		
    		// Advance whichever span ends first. A token ending at or before the annotation's end
    		// moves i; otherwise the annotation is used up and j moves.
    		if (token.getEnd() <= annot.getEnd()) {
    			i++;
    		}
    		else
    			j++;
    	}
    	
    	// A run still open when either list runs out is flushed here, using the annotation it
    	// started on.
    	if (overlap) {
			BaseToken overlapToken = tokens.get(overlapStart);
			overlapToken.addAnnotation(overlapAnnot);
			overlapToken.setID(overlapAnnot.getId());
			overlapToken.setText(overlapAnnot.getText());
			
			for (int index = overlapStart + 1; index < i; index++) {
				//combine the token with the first entity
				overlapToken.combine(tokens.get(overlapStart+1));
				//remove the entity
				tokens.remove(overlapStart+1);
			}
    	}
    	
    	return;
	}
	
	/**
	 * Returns true if the spans of the token and the annotation overlap.
	 * @param token
	 * @param annot
	 * @return boolean
	 */
    private boolean overlaps(BaseToken token, Annotation annot) {
    	// Span test on half-open [start, end) ranges. The first two clauses already cover any
    	// overlap of non-empty spans, so the last two change nothing for them. Tokens [0,3) and
    	// [3,5) do not overlap.
    	if ((token.getStart() >= annot.getStart() && token.getStart() < annot.getEnd()) ||
    		(annot.getStart() >= token.getStart() && annot.getStart() < token.getEnd()) ||
    		(token.getStart() >= annot.getStart() && token.getEnd() <= annot.getEnd()) ||
    		(annot.getStart() > token.getStart() && annot.getEnd() < token.getEnd()))
    		return true;
    	else
    		return false;
    }
    
    /**
     * Returns true if the set of annotations in the token matches the target conditions.
	 * @param condMap
	 * @param token
	 * @return boolean
	 */
	private boolean matchTargetConditions(Map<String, Object> condMap, BaseToken token) {
		String targetType = (String) condMap.get("AnnotationType");
		// The condition map passed in is modified: its AnnotationType entry is removed.
		condMap.remove("AnnotationType");
		
		for (Map.Entry<String, List<Annotation>> entry : token.getAnnotationMap().entrySet()) {
			if (targetType != null && !entry.getKey().equals(targetType))
				continue;
			
			List<Annotation> annotList = entry.getValue();
			for (Annotation annot : annotList) {
				if (matchAnnotationConditions(condMap, annot))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Every key other than the reserved ones must match. A "$$" value matches anything. A missing
	 * feature fails the whole match. An empty condition map therefore matches every annotation.
	 */
	private boolean matchAnnotationConditions(Map<String, Object> condMap, Annotation annot) {
		for (Map.Entry<String, Object> entry : condMap.entrySet()) {
    		String key = entry.getKey();
    		
    		if (key.equals("AnnotationType") || key.equals("AnnotationTypeCond") || key.equals("Mask"))
    			continue;
    		
    		// If a key has "$$" as the feature string value, always consider it a match.
    		if (entry.getValue().equals("$$"))
    			continue;
    			
    		Object value = entry.getValue();
    			
			// These keys are copied onto the annotation as features instead of being tested, so a
			// match has this side effect.
			if (key.equals("$AnnotationTypeText$") || key.equals("$AnnotationTypeTextLiteral$") ||
				key.equals("$Target$")) {
				annot.setFeature(key, value);
				continue;
			}
				
			// If value is not a list, turn it into a list
			List<Object> valueList = new ArrayList<Object>();
			List<Object> annotValueList = new ArrayList<Object>();
			
			if (!(value instanceof List<?>)) {
				valueList = new ArrayList<Object>();
				valueList.add(value);
			}
			else {
				valueList = (List<Object>) value;
			}
				
			Object annotValue = annot.getFeature(key);
			
			if (annotValue == null)
				return false;
			
			// If annotValue is not a list, turn it into a list
			if (!(annotValue instanceof List<?>)) {
				annotValueList = new ArrayList<Object>();
				annotValueList.add(annotValue);
			}
			else {
				annotValueList = (List<Object>) annotValue;
			}
			
			// Now we are dealing with lists
			boolean flag = false;
			// String condition values are compiled as case-insensitive regular expressions that
			// must match the whole feature value. Non-string values are compared with equals. A
			// non-string condition reuses the last compiled pattern only when the feature value is
			// a string.
			Pattern patt = Pattern.compile("");
			for (Object obj1 : valueList) {
				if (obj1 instanceof String) {
					patt = Pattern.compile((String) obj1, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
				}
				for (Object obj2 : annotValueList) {
					if (obj1 instanceof String && obj2 instanceof String) {
						Matcher matcher = patt.matcher(((String) obj2).toLowerCase());
						if (matcher.matches()) {
							flag = true;
							break;
						}
					}
					else if (obj1.equals(obj2)) {
						flag = true;
						break;
					}
				}
			}
			
			if (!flag)
				return false;
		}

		return true;
	}
	
	/**
	 * When the annotation has the condition's type, returns the lower-cased feature named by the
	 * first key whose value is "$$". Otherwise returns null.
	 */
	private String getAnnotationText(Map<String, Object> condMap, Annotation annot) {
		if (annot.getAnnotationType().equals(condMap.get("AnnotationType"))) {
			for (Map.Entry<String, Object> entry : condMap.entrySet()) {
				String key = entry.getKey();
				
				if (key.equals("AnnotationType") || key.equals("AnnotationTypeCond"))
	    			continue;
	    			
	    		Object value = entry.getValue();
		    	if (value instanceof String && value.equals("$$")) {
		    		return ((String)annot.getFeature(key)).toLowerCase();
		    	}
			}
		}
		return null;
	}
}
