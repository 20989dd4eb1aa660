package com.torlatro.commons.constraints;

import com.torlatro.commons.constraints.client.ConstraintTestRequest;
import com.torlatro.commons.constraints.client.ConstraintTestResponse;
import com.torlatro.commons.forms.client.FormField;
import com.torlatro.commons.utils.FormUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.DecimalData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.xpath.XPathTypeMismatchException;
import org.elrovex.xpath.XPathUnhandledException;

/**
 * Implementation of the ConstraintTester interface.
 */
public class ConstraintTesterImpl implements ConstraintTester {
	
	// Location of the template form for tests
	private static final String PRETENDER_FORM_TEMPLATE_LOCATION = "/com/torlatro/commons/constraints/pretenderForm.template.xml";
	
	// Template form for constraint testing.
	private final String pretenderTemplateXML;
	
	// Constructor
	public ConstraintTesterImpl() throws IOException {
		// Load the pretender form from the template. 
		try (InputStream templateStream = getClass().getResourceAsStream(PRETENDER_FORM_TEMPLATE_LOCATION)) {
			pretenderTemplateXML = IOUtils.toString(templateStream);
		}
	}
	
	// Adds a binding definition to the given StringBuilder.
	private void addBinding(StringBuilder bindingsSection, String nodeName, int dataType, String constraint, boolean required) {
		
		// The nodeset path is escaped here, but the constraint is appended as given because
		// createXFormConstraint has already escaped it. Escaping it again would turn "&gt;" into
		// "&amp;gt;" and break the expression.
		bindingsSection.append("<bind nodeset=\"");
		bindingsSection.append(StringEscapeUtils.escapeXml11(createXPath(nodeName)));
		bindingsSection.append("\"");
		if (constraint != null) {
			bindingsSection.append(" constraint=\"");
			bindingsSection.append(constraint);
			bindingsSection.append("\"");
		}
		if (required) {
			bindingsSection.append(" required=\"true()\"");
		}
		
		// Field type codes: 1 = text, 2 = integer, 3 = decimal
		String typeDeclaration;
		// Only codes 1, 2 and 3 are accepted. Any other code, including the 7 and 8 that FieldType
		// maps to TEXT, throws IllegalArgumentException.
		switch (dataType) {
			case 1: typeDeclaration = " type=\"string\"/>"; break;
			case 2: typeDeclaration = " type=\"int\"/>"; break;
			case 3: typeDeclaration = " type=\"decimal\"/>"; break;
			default: throw new IllegalArgumentException("FormField.type=" + dataType + " is not supported.");
		}
		bindingsSection.append(typeDeclaration);
		bindingsSection.append(System.getProperty("line.separator"));
		
	}
	
	// Adds a field declaration to the given StringBuilder.
	private void addDeclaration(StringBuilder fieldDeclarations, String fieldName) {
		
		fieldDeclarations.append("<");
		fieldDeclarations.append(StringEscapeUtils.escapeXml11(fieldName));
		fieldDeclarations.append("/>");
		fieldDeclarations.append(System.getProperty("line.separator"));
		
	}
	
	// Adds an input entry to the given StringBuilder.
	private void addInput(StringBuilder inputSection, String fieldName) {
		
		inputSection.append("<input ref=\"");
		inputSection.append(StringEscapeUtils.escapeXml11(createXPath(fieldName)));
		inputSection.append("\">");
		inputSection.append("<label>this is the field with the name");
		inputSection.append(StringEscapeUtils.escapeXml11(fieldName));
		inputSection.append("</label>");
		inputSection.append("</input>");
		inputSection.append(System.getProperty("line.separator"));
		
	}
	
	// Creates an IAnswerData object with the given data type and filled with the given value.
	private IAnswerData createAnswer(int dataType, String value) {
		
		// Field type codes: 1 = text, 2 = integer, 3 = decimal
		IAnswerData answer;
		switch (dataType) {
			case 1: answer = new StringData(value); break;
			case 2: answer = new DecimalData(Integer.parseInt(value.trim())); break;
			// Integer fields are also stored as DecimalData, so "12" becomes 12.0. A non-numeric
			// value such as "abc" throws NumberFormatException, which testConstraint reports as
			// INVALID_FIELD_TYPE_ANSWER.
			case 3: answer = new DecimalData(Double.parseDouble(value)); break;
			default: throw new IllegalArgumentException("FormField.type=" + dataType + " is not supported.");
		}
		
		return answer;
		
	}
	
	// Creates a pretender form definition based on the given request.
	private FormDef createPretenderForm(ConstraintTestRequest request) {
		
		try {
			
			// Start with the template
			String xmlDoc = pretenderTemplateXML;
			
			// Now replace each placeholder in the document with the appropriate content
			StringBuilder fieldDeclarationsSection = new StringBuilder();
			StringBuilder bindingsSection = new StringBuilder();
			StringBuilder inputSection = new StringBuilder();
			
			// Create fields declarations, bindings, and input section for each of the prior entries
			Map<String, String> priorEntries = request.getPriorEntries();
			if (priorEntries != null) {
				// Prior entries are all bound as text, with no constraint and not required, so
				// they cannot fail validation themselves. They are added before the current field,
				// so they come first in the form.
				for (String fieldName : priorEntries.keySet()) {
					addDeclaration(fieldDeclarationsSection, fieldName);
					addBinding(bindingsSection, fieldName, 1, null, false);
					addInput(inputSection, fieldName);
				}
			}
			
			// Create field declaration, binding, and input section for the current field
			String currentFieldName = request.getCurrentField().getName();
			// Any failure in this block, including a null constraint or an unparsable document, is
			// rethrown as an unchecked RuntimeException, which testConstraint reports as invalid syntax.
			String escapedxFormConstraint = createXFormConstraint(request.getConstraint());
			addDeclaration(fieldDeclarationsSection, currentFieldName);
			addBinding(bindingsSection, request.getCurrentField().getName(), request.getCurrentField().getType(), escapedxFormConstraint, request.isRequired());
			addInput(inputSection, currentFieldName);
			
			// Populate the template using the prepared field declarations, bindings, and input sections
			xmlDoc = xmlDoc.replace("${FIELD_DECLARATIONS}", fieldDeclarationsSection.toString());
			xmlDoc = xmlDoc.replace("${FIELD_BINDINGS}", bindingsSection.toString());
			xmlDoc = xmlDoc.replace("${FIELD_INPUTS}", inputSection.toString());
			
			// Parse the resulting document
			return FormUtils.parse(xmlDoc);
			
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
		
	}
		
	// Transforms the given constraint into a form that is appropriate for xForms.
	private String createXFormConstraint(String constraint) {
		
		// Prepare regex to search for field references in the constraint
		String regexString = "\\$\\{[^\\$\\{]+\\}";
		// This matches "${" followed by characters other than "$" and "{", up to a "}". For
		// example, "${age} > ${min}" yields "${age}" and then "${min}".
		Pattern regexPattern = Pattern.compile(regexString);
		Matcher regexMatcher = regexPattern.matcher(constraint);
		
		// Iterate over each field found and replace in the constraint
		while (regexMatcher.find()) {
			
			String match = regexMatcher.group();
			// This strips the leading "${" and the trailing "}", so "${age}" becomes "age".
			String matchFieldName = match.substring(2, match.length() - 1);
			String newReference = createXPath(matchFieldName);
			
			// Replace this reference in the constraint: fields should use the pretender XPath!
			constraint = constraint.replace(match, newReference);
			
		}
		
		// XForms require xml entities to be escaped in order to be parsed by the xml parser.  We escape the constraint before we use it.
		// Do note that we use EscapeXml11, which, while similar to EscapeXml10, is more inclusive.
		String escapedxFormConstraint = StringEscapeUtils.escapeXml11(constraint);
		
		return escapedxFormConstraint;
		
	}
	
	// Creates an XPath bindings node name for the given field name.
	private String createXPath(String fieldName) {
		
		// The field name is inserted unescaped. Callers escape the whole path when writing it into
		// XML.
		return "/pretender/" + fieldName;
		
	}
	
	@Override
	public ConstraintTestResponse testConstraint(ConstraintTestRequest request) {
		
		// Open pretender form for testing; a constraint the form parser rejects is invalid syntax
		FormDef pretenderForm;
		try {
			pretenderForm = createPretenderForm(request);
		}
		catch (RuntimeException e) {
			ConstraintTestResponse invalid = new ConstraintTestResponse();
			invalid.setAnswer(ConstraintTestResponse.INVALID_CONSTRAINT_SYNTAX_ANSWER);
			invalid.setMessage(e.getCause().getMessage());
			return invalid;
		}
		FormEntryModel pretenderModel = new FormEntryModel(pretenderForm);
		FormEntryController pretenderController = new FormEntryController(pretenderModel);
		
		// Insert prior fields and answers as necessary
		pretenderController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
		FormField currentField = request.getCurrentField();
		Map<String, String> priorEntries = request.getPriorEntries();
		String inputValue = request.getAnswer();
		
		ConstraintTestResponse result = new ConstraintTestResponse();
		try {
			
			while (pretenderController.stepToNextEvent() != FormEntryController.EVENT_END_OF_FORM) {
				
				// When a question is answered, figure out what question it is
				FormIndex currentIndex = pretenderModel.getFormIndex();
				TreeReference currentTestXPathReference = currentIndex.getReference();
				String currentTestFieldName = currentTestXPathReference.getNameLast();
					
				// Test a match to see if this is the field we want to test
				IAnswerData newValue = null;
				if (currentTestFieldName.equals(currentField.getName())) {
					// If the input value is empty, do not assign it to the field.
					if (inputValue.equals("")) {
						continue;
					}
					// A field we want to test; insert the given value into it
					newValue = createAnswer(currentField.getType(), inputValue);
				}
				else {
					// A different field; try to find the value of the given question
					for (Map.Entry<String, String> fieldNameAndEntry: priorEntries.entrySet()) {
						
						String fieldName = fieldNameAndEntry.getKey();
						String fieldEntry = fieldNameAndEntry.getValue();
						
						// test a match to see if this entry matches any of the prior entries.
						if (currentTestFieldName.equals(fieldName)) {
							// A prior field entry for this field; create an answer from this entry.
							newValue = createAnswer(1, fieldEntry);
							break;
						}
						
					}
				}
				
				if (newValue != null) {
					pretenderController.saveAnswer(currentIndex, newValue, true);
				}
				
			}
			
			// Done with entering answers: check that they fit the constraints we imposed
			int validate = validateAnswers(pretenderController, true);
			
			result.setAnswer(validate);
			
		}
		catch (NumberFormatException e) {
			// A value that was entered does not fit the intended data type.
			result.setAnswer(ConstraintTestResponse.INVALID_FIELD_TYPE_ANSWER);
		}
		catch (XPathTypeMismatchException e) {
			// We want the constraint to return a boolean result; we got something else.
			result.setAnswer(ConstraintTestResponse.INVALID_CONSTRAINT_SYNTAX_ANSWER);
			// The constraint is echoed as the user wrote it, with its ${name} references, not the
			// rewritten XPath.
			result.setMessage("XPath mismatch: cannot handle expression '" + request.getConstraint() + "'");
		}
		catch (XPathUnhandledException e) {
			// We want the constraint to contain a simple expression to evaluate; we got something else.
			result.setAnswer(ConstraintTestResponse.INVALID_CONSTRAINT_SYNTAX_ANSWER);
			result.setMessage(e.getMessage());
		}
		
		return result;
		
	}

	/**
	 * Iterates through all answers given to all questions of the current form and checks
	 * them against their constraints.
	 * @param stopOnError If true, iteration will terminate when a constraint violation error is found.
	 * @return            The constraint violation code found, or ANSWER_OK if none was returned.
	 */
	public int validateAnswers(FormEntryController controller, Boolean stopOnError) {
		
		// keep current form index
		FormIndex currentIndex = controller.getModel().getFormIndex();
		
		// iterate over all answers
		controller.jumpToIndex(FormIndex.createBeginningOfFormIndex());
		// An early return on error leaves the controller at the failing question. The original
		// index is restored only when every answer passes.
		int event;
		while ((event = controller.stepToNextEvent()) != FormEntryController.EVENT_END_OF_FORM) {
			if (event == FormEntryController.EVENT_QUESTION) {
				Object answer = controller.getModel().getQuestionPrompt().getAnswerValue();
				// Re-submitting each question's current value makes the controller check it again
				// and return its status code.
				int validity = controller.answerQuestion(answer, false);
				// A null stopOnError throws NullPointerException on unboxing.
				if (stopOnError && (validity != FormEntryController.ANSWER_OK)) {
					return validity;
				}
			}
		}
		
		// restore original form index
		controller.jumpToIndex(currentIndex);
		
		// When stopOnError is false, this is always the result, even if some answers failed.
		return FormEntryController.ANSWER_OK;
	}
}
