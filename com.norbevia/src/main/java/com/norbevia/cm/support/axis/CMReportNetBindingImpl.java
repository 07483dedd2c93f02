/*
 * Stands in for a SOAP report-and-content service binding: each public operation either logs its
 * call or reports that it is unsupported, and then returns an empty result. Operations in the
 * logging group pass a signature label to printMessage, then call extractBiBusHeader.
 * extractBiBusHeader pulls the request's biBusHeader from the current Axis message and prints
 * whether it could be read. The remaining operations call throwUnsupportedOperation, which prints
 * a line and returns, so their trailing return of null, 0 or false always runs. Nothing is stored
 * between calls, so the operations can be invoked in any order.
 */
package com.norbevia.cm.support.axis;

import com.norbevia.developer.schemas.bibus._3.AddOptions;
import com.norbevia.developer.schemas.bibus._3.AuthoredReport;
import com.norbevia.developer.schemas.bibus._3.BaseClass;
import com.norbevia.developer.schemas.bibus._3.ConfigurationData;
import com.norbevia.developer.schemas.bibus._3.ConfigurationDataEnum;
import com.norbevia.developer.schemas.bibus._3.CopyOptions;
import com.norbevia.developer.schemas.bibus._3.DeleteOptions;
import com.norbevia.developer.schemas.bibus._3.DeploymentOption;
import com.norbevia.developer.schemas.bibus._3.EventRecord;
import com.norbevia.developer.schemas.bibus._3.MoveOptions;
import com.norbevia.developer.schemas.bibus._3.Notification;
import com.norbevia.developer.schemas.bibus._3.Parameter;
import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.developer.schemas.bibus._3.QueryCountOptions;
import com.norbevia.developer.schemas.bibus._3.QueryCountResult;
import com.norbevia.developer.schemas.bibus._3.QueryEventsOptions;
import com.norbevia.developer.schemas.bibus._3.QueryMultipleOptions;
import com.norbevia.developer.schemas.bibus._3.QueryMultipleResult;
import com.norbevia.developer.schemas.bibus._3.QueryOptions;
import com.norbevia.developer.schemas.bibus._3.QueryReply;
import com.norbevia.developer.schemas.bibus._3.QueryReportOptions;
import com.norbevia.developer.schemas.bibus._3.QueryReportResult;
import com.norbevia.developer.schemas.bibus._3.QueryRequest;
import com.norbevia.developer.schemas.bibus._3.ReportServiceRequest;
import com.norbevia.developer.schemas.bibus._3.ReportServiceResponse;
import com.norbevia.developer.schemas.bibus._3.ReportSpecification;
import com.norbevia.developer.schemas.bibus._3.RunOption;
import com.norbevia.developer.schemas.bibus._3.Schedule;
import com.norbevia.developer.schemas.bibus._3.ScheduleSynchronizationInput;
import com.norbevia.developer.schemas.bibus._3.ScheduleSynchronizationOutput;
import com.norbevia.developer.schemas.bibus._3.Sort;
import com.norbevia.developer.schemas.bibus._3.UpdateOptions;
import com.norbevia.developer.schemas.bibus._3.ValidateResult;
import com.norbevia.developer.schemas.bibus._3.holders.DeploymentOptionArrayHolder;

import java.math.BigInteger;
import java.rmi.RemoteException;
import java.util.Calendar;

import javax.xml.namespace.QName;
import javax.xml.rpc.holders.IntHolder;
import javax.xml.rpc.holders.StringHolder;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.message.SOAPHeaderElement;

/**
 * Holds no instance state; the only field is the static qname constant, so concurrent requests on
 * one instance share nothing mutable and every call's outcome depends only on the current Axis
 * message context.
 */
public class CMReportNetBindingImpl {
	public void activate(String dispatcher) throws RemoteException {
		throwUnsupportedOperation();
	}

	/**
	 * Logs the call and checks the request header, then returns null whatever objects or options
	 * hold; neither argument is read, so nothing is added.
	 */
	public BaseClass[] add(String search, BaseClass[] objects, AddOptions options)
			throws RemoteException {
		printMessage("BaseClass[] add(String search, BaseClass objects[], AddOptions options)");
		extractBiBusHeader();
		return null;
	}

	/**
	 * Overload for a single AuthoredReport that behaves like the array form: log, header check,
	 * null result, with report and options left unread.
	 */
	public AuthoredReport add(String search, AuthoredReport report, AddOptions options)
			throws RemoteException {
		printMessage("AuthoredReport add(String search, AuthoredReport report, AddOptions options)");
		extractBiBusHeader();
		return null;
	}

	/**
	 * Because throwUnsupportedOperation returns normally, control reaches this return and the
	 * caller receives null rather than a fault.
	 */
	public String[] addSchedule(String search, Schedule[] objects, AddOptions options)
			throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public ReportServiceResponse back(ReportServiceRequest conversation,
			ParameterValue[] parameters, RunOption[] options) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public void cancel(ReportServiceRequest conversation) throws RemoteException {
		throwUnsupportedOperation();
	}

	public void cancelEvent(String eventID) throws RemoteException {
		throwUnsupportedOperation();
	}

	public void cancelEvent(String[] eventIDs) throws RemoteException {
		throwUnsupportedOperation();
	}

	public ReportServiceResponse collectParameterValues(String obj,
			RunOption[] options) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public ReportServiceResponse collectParameterValues(ReportSpecification spec,
			RunOption[] options) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public BaseClass[] copy(BaseClass[] objects, String target, CopyOptions options)
			throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public BaseClass[] copy(BaseClass[] objects, String target, String[] newName,
			CopyOptions options) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public String createEvent(String requestID) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public ReportServiceResponse currentPage(ReportServiceRequest conversation)
			throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	/**
	 * The caller gets a null BigInteger rather than a count of deleted objects, so any unboxing or
	 * arithmetic on the result fails on the caller's side.
	 */
	public BigInteger delete(BaseClass[] objects, DeleteOptions options)
			throws RemoteException {
		printMessage("BigInteger delete(BaseClass objects[], DeleteOptions options)");
		extractBiBusHeader();
		return null;
	}

	public void deleteSchedule(String[] objects) throws RemoteException {
		throwUnsupportedOperation();
	}

	public ReportServiceResponse editQuery(String obj, String action,
			ParameterValue[] parameters, RunOption[] options) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public ReportServiceResponse editQuery(ReportSpecification spec, String action,
			ParameterValue[] parameters, RunOption[] options) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public void elect() throws RemoteException {
		throwUnsupportedOperation();
	}

	public ReportServiceResponse email(ReportServiceRequest conversation,
			RunOption[] options) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public ReportServiceResponse execute(String obj, ParameterValue[] parameters,
			RunOption[] options) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public ReportServiceResponse execute(ReportSpecification spec,
			ParameterValue[] parameters, RunOption[] options) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public String executeAt(Calendar cal, String arg, ParameterValue[] parameters,
			RunOption[] options) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public String export(String obj, DeploymentOption[] options)
			throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public ReportServiceResponse firstPage(ReportServiceRequest conversation)
			throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public ReportServiceResponse forward(ReportServiceRequest conversation,
			ParameterValue[] parameters, RunOption[] options) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public String getActiveContentManager() throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public ConfigurationData getConfiguration(ConfigurationDataEnum[] properties)
			throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	/**
	 * The holder is never assigned, so whatever value the caller placed in options before the call
	 * is what it sees afterwards.
	 */
	public void getDeploymentOptions(String archive,
			DeploymentOptionArrayHolder options) throws RemoteException {
		throwUnsupportedOperation();
	}

	public String[] getFormatSamples(String name) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public String getMetadata(String request) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public ReportServiceResponse getOutput(ReportServiceRequest conversation)
			throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public Parameter[] getParameters(String obj, RunOption[] options)
			throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public Parameter[] getParameters(ReportSpecification spec, RunOption[] options)
			throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public void holdEvent(String eventID) throws RemoteException {
		throwUnsupportedOperation();
	}

	public void holdEvent(String[] eventIDs) throws RemoteException {
		throwUnsupportedOperation();
	}

	public String _import(String obj, DeploymentOption[] options)
			throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public ReportServiceResponse lastPage(ReportServiceRequest conversation)
			throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	/**
	 * Even when the header check succeeds the archive list is null, not an empty array; callers
	 * that iterate the result must guard against null.
	 */
	public String[] listArchives() throws RemoteException {
		printMessage("String[] listArchives()");
		extractBiBusHeader();
		return null;
	}

	/**
	 * Ends no session; it only logs and checks the header, since the class keeps no login state.
	 */
	public void logoff() throws RemoteException {
		printMessage("logoff()");
		extractBiBusHeader();
	}

	/**
	 * Neither arg nor args is read or printed; only the signature label and the header check
	 * appear in the output.
	 */
	public void logon(String arg, String[] args) throws RemoteException {
		printMessage("logon(String arg, String args[])");
		extractBiBusHeader();
	}

	/**
	 * The StringHolder is left untouched, so the locale the caller passed in is unchanged after
	 * the call.
	 */
	public void mapContentLocale(StringHolder locale, boolean normalize)
			throws RemoteException {
		throwUnsupportedOperation();
	}

	public void mapProductLocale(StringHolder locale, boolean normalize)
			throws RemoteException {
		throwUnsupportedOperation();
	}

	public BaseClass[] move(BaseClass[] objects, String target, MoveOptions options)
			throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public BaseClass[] move(BaseClass[] objects, String target, String[] newName,
			MoveOptions options) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public ReportServiceResponse nextPage(ReportServiceRequest conversation,
			RunOption[] options) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public void normalizeLocale(StringHolder locale) throws RemoteException {
		throwUnsupportedOperation();
	}

	public void notify(Notification notification, boolean flag) throws RemoteException {
		throwUnsupportedOperation();
	}

	/**
	 * Neither upTime nor version is set, so both holders keep whatever values the caller gave
	 * them.
	 */
	public void ping(String dispatcher, IntHolder upTime, StringHolder version)
			throws RemoteException {
		throwUnsupportedOperation();
	}

	public ReportServiceResponse previousPage(ReportServiceRequest conversation,
			RunOption[] options) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public ReportServiceResponse print(ReportServiceRequest conversation,
			RunOption[] options) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	/**
	 * First of four query overloads; this one and the next two label overloads log and check the
	 * header, while the QueryMultipleOptions overload is in the unsupported group.
	 */
	public BaseClass[] query(String search, PropEnum[] properties, Sort[] sortBy,
			QueryOptions options) throws RemoteException {
		printMessage("BaseClass[] query(String search, PropEnum properties[], Sort sortBy[], QueryOptions options)");
		extractBiBusHeader();
		return null;
	}

	/**
	 * The label printed here is passed verbatim to printMessage, so it appears in the output
	 * exactly as written.
	 */
	public QueryReply[] query(QueryRequest[] requests) throws RemoteException {
		printMessage("QueryReply[] query(QueryRequest requests[]");
		extractBiBusHeader();
		return null;
	}

	/**
	 * Unlike the neighbouring query overloads, this one skips the header check entirely and only
	 * prints the unsupported line.
	 */
	public QueryMultipleResult query(QueryRequest[] requests, QueryMultipleOptions options)
			throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public QueryReportResult query(String search, PropEnum[] props,
			QueryReportOptions options) throws RemoteException {
		printMessage("QueryReportResult query(String search, PropEnum props[], QueryReportOptions options)");
		extractBiBusHeader();
		return null;
	}

	/**
	 * Returns a null array after logging; property and options are not consulted.
	 */
	public QueryCountResult[] queryCount(String search, PropEnum property,
			QueryCountOptions options) throws RemoteException {
		printMessage("QueryCountResult queryCount(String search, PropEnum props[], QueryReportOptions options)");
		extractBiBusHeader();
		return null;
	}

	public EventRecord[] queryEvents(QueryEventsOptions options)
			throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public String queryMetadata(String request) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public void release(ReportServiceRequest conversation) throws RemoteException {
		throwUnsupportedOperation();
	}

	public void releaseEvent(String eventID) throws RemoteException {
		throwUnsupportedOperation();
	}

	public void releaseEvent(String[] eventIDs) throws RemoteException {
		throwUnsupportedOperation();
	}

	public ReportServiceResponse render(ReportServiceRequest conversation,
			RunOption[] options) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public ReportServiceResponse save(ReportServiceRequest conversation, RunOption[] options)
			throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public ReportServiceResponse saveAs(ReportServiceRequest conversation,
			RunOption[] options) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public void scheduleEvent(String eventID) throws RemoteException {
		throwUnsupportedOperation();
	}

	public void scheduleEvent(String[] eventIDs) throws RemoteException {
		throwUnsupportedOperation();
	}

	/**
	 * Logs the call and checks the header; the role names in args are not applied or stored
	 * anywhere.
	 */
	public void selectRoles(String[] args) throws RemoteException {
		printMessage("selectRoles(String args[])");
		extractBiBusHeader();
	}

	public byte[] signPublicKey(byte[] publicKey) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public void startService(String service) throws RemoteException {
		throwUnsupportedOperation();
	}

	public void stopService(String service, boolean immediately) throws RemoteException {
		throwUnsupportedOperation();
	}

	public String submit(String obj, ParameterValue[] parameters, RunOption[] options)
			throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public String submitAt(Calendar time, String obj, ParameterValue[] parameters,
			RunOption[] options) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public ScheduleSynchronizationOutput[] synchronizeSchedules(
			ScheduleSynchronizationInput[] scheduleData) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public void testDataSourceConnection(String connectionString, String username, String password)
			throws RemoteException {
		throwUnsupportedOperation();
	}

	/**
	 * Returns 0 after printing, the int counterpart of the null returned by object-valued
	 * operations.
	 */
	public int trigger(String triggerName) throws RemoteException {
		throwUnsupportedOperation();
		return 0;
	}

	public BaseClass[] update(BaseClass[] objects) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	/**
	 * The only operation that neither prints nor reads the header, and it declares no
	 * RemoteException; a call leaves no trace in the output and yields null.
	 */
	public BaseClass[] update(BaseClass[] bases, UpdateOptions options) {
		return null;
	}

	public AuthoredReport update(AuthoredReport report, UpdateOptions options)
			throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public void updateEventStatus(String eventID, String status)
			throws RemoteException {
		throwUnsupportedOperation();
	}

	public String updateMetadata(String request) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	/**
	 * Like the other logging operations, the schedules in updates are ignored; only the label and
	 * the header outcome are printed.
	 */
	public void updateSchedule(Schedule[] updates) throws RemoteException {
		printMessage("updateSchedule(Schedule updates[])");
		extractBiBusHeader();
	}

	public ValidateResult validate(String obj) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public ValidateResult validate(ReportSpecification spec) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public ValidateResult validate(String obj, int level) throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	public ValidateResult validate(ReportSpecification spec, int level)
			throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}

	/**
	 * Yields false after printing, so a caller cannot tell an unsupported call from a rejected
	 * locale by the return value alone.
	 */
	public boolean validateContentLocale(String locale) throws RemoteException {
		throwUnsupportedOperation();
		return false;
	}

	public boolean validateProductLocale(String locale) throws RemoteException {
		throwUnsupportedOperation();
		return false;
	}

	/**
	 * This overloads rather than overrides Object.wait, because the parameter type differs, so the
	 * monitor wait methods are unaffected.
	 */
	public ReportServiceResponse wait(ReportServiceRequest conversation)
			throws RemoteException {
		throwUnsupportedOperation();
		return null;
	}
	
	// Only reports the call; it does not actually throw.
	private void throwUnsupportedOperation() throws RemoteException {
		// Each caller's following return statement then supplies the default result, null, 0 or
		// false depending on the declared type.
		System.out.println("Unsupported Operation");
	}

	/**
	 * Prints a banner with the label, then a body-success line that is emitted unconditionally,
	 * since no argument of the calling operation is passed in or examined.
	 */
	private void printMessage(String str) {
		System.out.println("\n\nCM REQUEST:\n"+str);
		System.out.println("<SOAP-ENV:Body>\n-success, valid request body.");
	}

	/**
	 * Reads the current request's biBusHeader and prints one line saying whether it could be
	 * deserialized. Its result is only this printed outcome; nothing is returned or stored.
	 */
	private void extractBiBusHeader() throws AxisFault {
		try {
			// The context is the one Axis associates with the request being processed; when the
			// method runs outside such a request, a null here is dereferenced on the next line and
			// ends in the catch.
			MessageContext mc =MessageContext.getCurrentContext();
			// Looks the header up by the namespace and local part of qname; a missing header
			// leaves headerElement null, which fails on the following line.
			SOAPHeaderElement headerElement = mc.getCurrentMessage().getSOAPEnvelope()
					.getHeaderByName(qname.getNamespaceURI(), qname.getLocalPart());
			// Deserializes the header content using the type mapping registered for qname; the
			// value is discarded because the call only proves the header is readable, and the
			// success line below prints only if it completes.
			headerElement.getValueAsType(qname);
			
			System.out.println("<SOAP-ENV:Header>\n-success, valid request header.");		
		} catch (Exception e) {
			System.out.println("<SOAP-ENV:Header>\n-failure, invalid request header.");
			// The exception message can itself be null, in which case the line ends with the text
			// null.
			System.out.println("-error message: "+e.getMessage());
		}
	}
	
	/**
	 * Serves both as the header element name for the lookup and as the XML type passed to
	 * getValueAsType. Being static, it is initialized when the class loads, before any instance
	 * method can use it, even though it is declared last.
	 */
	private static final QName qname = new QName("http://developer.norbevia.com/schemas/bibus/3/","biBusHeader");
}
