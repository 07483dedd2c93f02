/*
 * Keeps measure templates as XML files in a templates folder under the plugin state location,
 * mirrored in an in-memory map keyed by template name. initialize must run before the map holds
 * anything. On first use it creates the folder and seeds it with the XML files bundled under
 * /templates, then it parses every file in the folder. saveTemplate and deleteTemplate change the
 * file before the map, so if the file step throws the map stays as it was. The folder path is read
 * from the plugin singleton at construction, so the plugin must already be started.
 */
package com.norbevia.cm.cmdiagnostics.data;

import com.norbevia.cm.cmdiagnostics.CMDiagnosticsPlugin;
import com.norbevia.cm.cmdiagnostics.io.MeasureWriter;
import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.model.Template;
import com.norbevia.cm.cmdiagnostics.parsing.MeasureParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class TemplateManager{
///////////////////////////////////////////////////
///////////////////////////////////////////////////
	private Map<String, Template> templates = new HashMap<String, Template>();
	/**
	 * Evaluated when the object is constructed; it throws if getDefault() is still null.
	 */
	private File templatesDir= CMDiagnosticsPlugin.getDefault().getStateLocation().append("templates/").toFile();
///////////////////////////////////////////////////
///////////////////////////////////////////////////
	TemplateManager(){
		
	}
///////////////////////////////////////////////////
///////////////////////////////////////////////////
	void initialize() throws IOException, TemplatesLoadFailedException{
		// Bundled templates are copied only when the folder is missing, so a folder that exists,
		// even an empty one, is never reseeded.
		if (!templatesDir.exists()){
			templatesDir.mkdir();
			copyTemplatesToTemplatesDir();
		}
		// Runs on every initialize, so a hard refresh rebuilds the map from whatever files the
		// folder holds now.
		loadTemplates();
	}
///////////////////////////////////////////////////
///////////////////////////////////////////////////
	public String generateUniqueTemplateName(){
		String base = "newTemplate";
		int suffix = 1;
		String temp = base+String.valueOf(suffix);
		
		while (templates.containsKey(temp)){
			suffix += 1;
			temp = base+String.valueOf(suffix);
		}
		
		return  temp;
	}
///////////////////////////////////////////////////
///////////////////////////////////////////////////
	private void loadTemplates() throws TemplatesLoadFailedException {
		// Failures are gathered per file, so one bad file does not stop the others from loading;
		// every good file is already in the map when the exception is thrown.
		TemplatesLoadFailedException failures = new TemplatesLoadFailedException();
		// A fresh map, so a template that loaded before but fails now is dropped.
		templates = new HashMap<String, Template>();
		// Every entry in the folder is tried, whatever its extension; a file that does not parse
		// is recorded as a failure.
		for (String templateFile : templatesDir.list()) {
			try {
				// Uses the counters DiagnosticsData holds at this moment; initializeValues sets
				// them before it calls initialize.
				MeasureParser parser = new MeasureParser(DiagnosticsData.get().getCounters());
				SAXReader reader = new SAXReader();
				// Template files never need external entities
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

				File file = new File(templatesDir, templateFile);
				Document doc;
				doc = reader.read(new FileInputStream(file));
				Measure measure = parser.parseMeasure(doc.getRootElement());
				Template template = new Template(measure);
				template.setFile(file);
				// Two files that declare the same name leave only the one read last, and list()
				// gives no fixed order.
				templates.put(template.getName(), template);
			} catch (Exception ex) {
				failures.addFailure(templateFile, ex);
			}
		}
		// Thrown only when at least one file failed.
		if (failures.hasFailures())
			throw failures;
	}
///////////////////////////////////////////////////
///////////////////////////////////////////////////
	private void copyTemplatesToTemplatesDir() throws IOException, FileNotFoundException {
		Enumeration<URL> entries = CMDiagnosticsPlugin.getDefault().getBundle()
				.findEntries("/templates", "*.xml", false);
		while (entries.hasMoreElements()){
			URL element = entries.nextElement();
			String path = element.toString();
			// For a URL ending in "/templates/basic.xml" the name is "basic.xml"; if there is no
			// slash, or the slash is the last character, the whole string is kept.
			int i = path.lastIndexOf('/');
			String fileName = path;
			if (i!=-1 && i+1 < path.length()){
				fileName = path.substring(i+1);
			}
			
			InputStream in = element.openStream();
			// A file of the same name already in the folder is overwritten.
			OutputStream out = new FileOutputStream(new File(templatesDir, fileName));
			byte[] buffer = new byte[8192];
			int len;
			// Copies in 8 KB chunks until read returns -1 at end of stream.
			while ((len = in.read(buffer)) != -1){
				out.write(buffer, 0, len);
			}
		}
	}
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
		public ArrayList<Template> getTemplates(){
			// A copy in no fixed order, so callers can change the list without touching the map.
			return new ArrayList<Template>(templates.values());
		}
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
		public Template getTemplate(String name){
			// Null when no loaded template has that name.
			return templates.get(name);
		}
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
		public void saveTemplate(final Template toSave) throws IOException{
			// The file name comes from the template name, so "cpu" is written to cpu.xml, and
			// saving under an existing name replaces both that file and the map entry.
			File file = new File(templatesDir, toSave.getName()+".xml");
			toSave.setFile(file);
			MeasureWriter.writeMeasureToFile(file, toSave);
			templates.put(toSave.getName(), toSave);
		}
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
		/**
		 * Updates the template by deleting the old template file, and 
		 * replacing it with the new template. This should be called 
		 * when the template name is changed or if there are substantial 
		 * changes to a template.
		 * @param oldName
		 * @param newTemplate
		 * @throws IOException
		 */
		public void updateTemplate(String oldName, Template newTemplate) throws IOException{
			// The file removed is the one newTemplate currently points at; saveTemplate then
			// points it at the file for its current name.
			File oldTemplateLocation = newTemplate.getFile();
			deleteFile(oldTemplateLocation);
			templates.remove(oldName);
			saveTemplate(newTemplate);
		}
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
		private void deleteFile(File toDelete) throws IOException{
			// A missing file is not an error; only an existing file that cannot be deleted throws.
			if (toDelete.exists() && !toDelete.delete()){
				throw new IOException("Unable to delete file: "+ toDelete.getAbsolutePath());
			}
		}
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
		public void deleteTemplate(Template template) throws IOException {
			// If the delete throws, the template stays in the map.
			deleteFile(template.getFile());
			templates.remove(template.getName());
		}
///////////////////////////////////////////////////
///////////////////////////////////////////////////		
	public class TemplatesLoadFailedException extends Exception{

		private HashMap<String,Exception> failures;
		public TemplatesLoadFailedException(){
			super();
			failures = new HashMap<String,Exception>();
		}

		private void addFailure(String file, Exception exception) {
			// Keyed by file name, so a later failure for the same file replaces the earlier one.
			failures.put(file, exception);
		}

		public boolean hasFailures() {
			return !failures.isEmpty();
		}

		public HashMap<String, Exception> getFailures() {
			return failures;
		}

		@Override
		public String getMessage() {
			// One "file : message" line per failed file, in no fixed order; an empty string when
			// nothing failed.
			StringBuffer buffer = new StringBuffer();
			for (Map.Entry<String, Exception> entry : failures.entrySet()) {
				buffer.append(entry.getKey()).append(" : ").append(entry.getValue().getMessage()).append("\n");
			}
			return buffer.toString();
		}
	}
}
