/*
 * Builds the host API that guest JavaScript calls, wrapping one FunctionContext.Bridge in groups
 * of pass-through methods. A script call such as alert.find(q) goes from the exported field to a
 * method on a non-static inner class, which reads the outer scriptContext field and calls one
 * bridge method. The bridge method's name is usually the group name plus the operation, as in
 * alertFind or caseGet. The only shared state is the bridge reference and the two identity
 * strings, all fixed in the constructor. Under an explicit host-access policy, scripts can reach
 * only members marked @Export.
 */
package org.cyvetra.thehive.enterprise.controllers;

import org.graalvm.polyglot.HostAccess.Export;
import org.graalvm.polyglot.Value;

/**
 * Object handed to guest JavaScript as its host API. Each exported field groups the calls for one
 * kind of record, so a script writes alert.find(query) or caze.get(id). Renaming an exported field
 * or method changes the name scripts must use. Every call passes the script's arguments to the
 * bridge unchanged and returns the bridge's Value as is. Exceptions from the bridge are not caught
 * here, so they reach the script.
 */
public class JavaScriptContext {
  /**
   * Copied from the bridge's auth context once, in the constructor. A script sees the identity
   * current when this object was built, not a live lookup.
   */
  @Export public final String userId;
  /**
   * Fixed for the life of this object, like userId. It is read in the constructor just after
   * userId, from a second authContext() call.
   */
  @Export public final String userName;

  /**
   * These group objects are built by field initializers, which run before the constructor body
   * assigns scriptContext. That works only because each inner class reads scriptContext when one
   * of its methods is called, never in its own constructor. An inner constructor that read it
   * would see null.
   */
  @Export public RequestApi request = new RequestApi();
  /**
   * The group fields are not final, unlike the identity fields, so Java code holding this object
   * can replace a group after construction. They are initialized in declaration order, top to
   * bottom.
   */
  @Export public QueryApi query = new QueryApi();
  @Export public PatternApi pattern = new PatternApi();
  @Export public ObservableTypeApi observableType = new ObservableTypeApi();
  @Export public TaskApi task = new TaskApi();
  @Export public PageApi page = new PageApi();
  @Export public CustomFieldApi customField = new CustomFieldApi();
  @Export public CaseTemplateApi caseTemplate = new CaseTemplateApi();
  @Export public UserApi user = new UserApi();
  @Export public TaxonomyApi taxonomy = new TaxonomyApi();
  @Export public ObservableApi observable = new ObservableApi();
  @Export public ProcedureApi procedure = new ProcedureApi();
  @Export public DescribeApi describe = new DescribeApi();
  @Export public StatusApi status = new StatusApi();
  @Export public DashboardApi dashboard = new DashboardApi();
  @Export public PermissionsApi permissions = new PermissionsApi();
  @Export public AdminApi admin = new AdminApi();
  @Export public AlertApi alert = new AlertApi();
  @Export public CaseStatusApi caseStatus = new CaseStatusApi();
  @Export public AlertStatusApi alertStatus = new AlertStatusApi();
  @Export public CommentApi comment = new CommentApi();
  @Export public TagApi tag = new TagApi();
  @Export public AuthenticationApi authentication = new AuthenticationApi();
  /**
   * This is the only way scripts reach the case operations, because no field in this class is
   * named case.
   */
  @Export public CaseApi caze = new CaseApi(); // "case" is a reserved word in JS
  @Export public ShareApi share = new ShareApi();
  @Export public CustomEventApi customEvent = new CustomEventApi();
  @Export public LogApi log = new LogApi();
  @Export public CatalogOfPatternApi catalogOfPattern = new CatalogOfPatternApi();
  @Export public TimelineApi timeline = new TimelineApi();
  @Export public OrganisationApi organisation = new OrganisationApi();
  @Export public ProfileApi profile = new ProfileApi();
  @Export public ImportExportApi importExport = new ImportExportApi();
  /**
   * The script-visible name is exactly gDPR, with that capitalization, so a script writes
   * gDPR.runNow(options).
   */
  @Export public GDPRApi gDPR = new GDPRApi();
  @Export public LicenseApi license = new LicenseApi();
  @Export public FunctionApi function = new FunctionApi();
  @Export public BrandingApi branding = new BrandingApi();
  /**
   * The field name, not the class name, is what scripts write, so calls look like
   * cortex.createJob(data).
   */
  @Export public CortexFunctionApi cortex = new CortexFunctionApi();

  /**
   * Every inner-class method dereferences this field on each call. No group caches the bridge, so
   * each call always uses the bridge this field holds.
   */
  private final FunctionContext.Bridge scriptContext;

  /**
   * The bridge and its authContext() must be non-null, or construction fails with a
   * NullPointerException before any group object is usable.
   */
  public JavaScriptContext(FunctionContext.Bridge scriptContext) {
    // Final fields must be assigned before the constructor returns. Both identity values are read
    // here, before scriptContext is stored. If authContext() throws, no JavaScriptContext is ever
    // returned, so scripts never see a half-built object.
    this.userId = scriptContext.authContext().userId();
    this.userName = scriptContext.authContext().userName();
    // Group methods depend on this assignment. Before it, any inner method would dereference a
    // null bridge.
    this.scriptContext = scriptContext;
  }

  /**
   * Read access to request data held by the bridge. Only getHeader and getQueryString convert
   * their argument on the Java side; the other calls take no arguments.
   */
  public class RequestApi {
    /**
     * Returns the bridge's Value without change, so the script sees whatever structure the bridge
     * builds for the headers.
     */
    @Export
    public Value headers() { return scriptContext.requestHeaders(); }

    /**
     * asString() turns a JavaScript null into a Java null and throws ClassCastException for any
     * value that is not a string. A script passing a number therefore fails here, before the
     * bridge is reached.
     */
    @Export
    public String getHeader(Value name) { return scriptContext.getHeader(name.asString()); }

    /**
     * Takes no arguments and returns the bridge's Value without change.
     */
    @Export
    public Value remoteAddress() { return scriptContext.remoteAddress(); }

    /**
     * Returns the whole query string as the bridge's Value. getQueryString below looks up a single
     * named entry.
     */
    @Export
    public Value queryString() { return scriptContext.requestQueryString(); }

    /**
     * Same string conversion and failure rules as getHeader.
     */
    @Export
    public String getQueryString(Value name) { return scriptContext.getQueryString(name.asString()); }

    /**
     * Returns a Java String, not a Value. The polyglot layer gives the script a JavaScript string,
     * and a null from the bridge reaches the script as null.
     */
    @Export
    public String contentType() { return scriptContext.contentType(); }
  }

  /**
   * Unlike the request lookups, the query is passed as a raw Value, so parsing and validation
   * happen in the bridge.
   */
  public class QueryApi {
    /**
     * Any JavaScript value the script passes, including undefined, reaches queryExecute as a
     * Value.
     */
    @Export
    public Value execute(Value query) {
      return scriptContext.queryExecute(query);
    }
  }

  /**
   * Pattern lookups by id, by case, and deletion by id.
   */
  public class PatternApi {
    @Export
    public Value get(Value id) { return scriptContext.patternGet(id); }

    /**
     * The argument is a case id, not a pattern id, so this call returns what the bridge finds for
     * that case.
     */
    @Export
    public Value getCasePatterns(Value caseId) { return scriptContext.patternGetCasePatterns(caseId); }

    @Export
    public Value delete(Value id) { return scriptContext.patternDelete(id); }
  }

  /**
   * Lookup, creation and deletion of observable types, each forwarded to a bridge method prefixed
   * observableType.
   */
  public class ObservableTypeApi {
    @Export
    public Value find(Value query) { return scriptContext.observableTypeFind(query); }

    @Export
    public Value get(Value id) { return scriptContext.observableTypeGet(id); }

    @Export
    public Value create(Value data) { return scriptContext.observableTypeCreate(data); }

    @Export
    public Value delete(Value id) { return scriptContext.observableTypeDelete(id); }
  }

  /**
   * Task operations. The calls that act on one task take its id first, and every argument reaches
   * the bridge unconverted.
   */
  public class TaskApi {
    @Export
    public Value find(Value query) { return scriptContext.taskFind(query); }

    /**
     * The case id comes first and the data second, in the same order the bridge receives them.
     */
    @Export
    public Value createInCase(Value caseId, Value data) { return scriptContext.taskCreateInCase(caseId, data); }

    @Export
    public Value get(Value id) { return scriptContext.taskGet(id); }

    @Export
    public Value update(Value id, Value data) { return scriptContext.taskUpdate(id, data); }

    /**
     * Takes no separate id. The single argument reaches taskBulkUpdate as one Value.
     */
    @Export
    public Value bulkUpdate(Value data) { return scriptContext.taskBulkUpdate(data); }
    
    /**
     * Takes only the task id. The two setters below also take a data argument.
     */
    @Export
    public Value isActionRequired(Value id) { return scriptContext.taskIsActionRequired(id); }
    
    /**
     * The id comes first and the data second. setActionDone below has the same shape but forwards
     * to taskSetActionDone.
     */
    @Export
    public Value setActionRequired(Value id, Value data) { return scriptContext.taskSetActionRequired(id, data); }
    
    @Export
    public Value setActionDone(Value id, Value data) { return scriptContext.taskSetActionDone(id, data); }
    
    @Export
    public Value delete(Value id) { return scriptContext.taskDelete(id); }
  }
  
  /**
   * Pages come in two parallel sets. The org-level calls take no parent id, and the case-level
   * calls take the case id as their first argument.
   */
  public class PageApi {
    @Export
    public Value find(Value query) { return scriptContext.pageFind(query); }

    @Export
    public Value createInOrg(Value data) { return scriptContext.pageCreateInOrg(data); }

    /**
     * Two arguments, id then data. The case-level version below adds the case id in front.
     */
    @Export
    public Value updateInOrg(Value id, Value data) { return scriptContext.pageUpdateInOrg(id, data); }

    @Export
    public Value deleteInOrg(Value id) { return scriptContext.pageDeleteInOrg(id); }

    @Export
    public Value createInCase(Value caseId, Value data) { return scriptContext.pageCreateInCase(caseId, data); }

    /**
     * Three arguments in this order: caseId, page id, data. For example, updateInCase(c, p, d)
     * reaches the bridge as pageUpdateInCase(c, p, d).
     */
    @Export
    public Value updateInCase(Value caseId, Value id, Value data) { return scriptContext.pageUpdateInCase(caseId, id, data); }

    /**
     * The case id comes first and the page id second, with no data argument.
     */
    @Export
    public Value deleteInCase(Value caseId, Value id) { return scriptContext.pageDeleteInCase(caseId, id); }
  }

  /**
   * Custom-field operations. delete here has two parameters, where most groups' delete has one.
   */
  public class CustomFieldApi {
    @Export
    public Value find(Value query) { return scriptContext.customFieldFind(query); }

    @Export
    public Value create(Value data) { return scriptContext.customFieldCreate(data); }

    /**
     * Like find, it takes a query, but it forwards to customFieldList, a separate bridge method.
     */
    @Export
    public Value list(Value query) { return scriptContext.customFieldList(query); }

    @Export
    public Value update(Value id, Value data) { return scriptContext.customFieldUpdate(id, data); }

    /**
     * Unlike most delete calls, this one forwards a second data argument along with the id.
     */
    @Export
    public Value delete(Value id, Value data) { return scriptContext.customFieldDelete(id, data); }

  }

  /**
   * The standard find, create, get, update and delete set, each forwarded to a bridge method
   * prefixed caseTemplate.
   */
  public class CaseTemplateApi {
    @Export
    public Value find(Value query) { return scriptContext.caseTemplateFind(query); }

    @Export
    public Value create(Value data) { return scriptContext.caseTemplateCreate(data); }

    @Export
    public Value get(Value id) { return scriptContext.caseTemplateGet(id); }

    @Export
    public Value update(Value id, Value data) { return scriptContext.caseTemplateUpdate(id, data); }

    @Export
    public Value delete(Value id) { return scriptContext.caseTemplateDelete(id); }
  }

  /**
   * User operations. Apart from find, the first argument is always the user id.
   */
  public class UserApi {
    @Export
    public Value find(Value query) { return scriptContext.userFind(query); }

    @Export
    public Value lock(Value id) { return scriptContext.userLock(id); }

    /**
     * Takes a data argument besides the id, as customField.delete does.
     */
    @Export
    public Value delete(Value id, Value data) { return scriptContext.userDelete(id, data); }

    @Export
    public Value get(Value id) { return scriptContext.userGet(id); }
    
    /**
     * The organisations argument goes to the bridge as a single Value, in whatever shape the
     * script passes.
     */
    @Export
    public Value setUserOrganisations(Value id, Value organisations) { return scriptContext.userSetUserOrganisations(id, organisations); }
    
    @Export
    public Value update(Value id, Value data) { return scriptContext.userUpdate(id, data); }
    
    /**
     * The id comes first and the password second. changePassword below has the same signature but
     * calls a separate bridge method.
     */
    @Export
    public Value setPassword(Value id, Value password) { return scriptContext.userSetPassword(id, password); }
    
    /**
     * Same argument order as setPassword, forwarded to userChangePassword instead.
     */
    @Export
    public Value changePassword(Value id, Value password) { return scriptContext.userChangePassword(id, password); }
    
    @Export
    public Value resetFailedAttempts(Value id) { return scriptContext.userResetFailedAttempts(id); }
    
    /**
     * getKey, removeKey and renewKey each take only the user id.
     */
    @Export
    public Value getKey(Value id) { return scriptContext.userGetKey(id); }
    
    @Export
    public Value removeKey(Value id) { return scriptContext.userRemoveKey(id); }
    
    @Export
    public Value renewKey(Value id) { return scriptContext.userRenewKey(id); }
  }
  
  /**
   * Taxonomy operations. activate and deactivate take only an id and forward to separate bridge
   * methods.
   */
  public class TaxonomyApi {
    @Export
    public Value find(Value query) { return scriptContext.taxonomyFind(query); }

    @Export
    public Value create(Value data) { return scriptContext.taxonomyCreate(data); }

    @Export
    public Value get(Value id) { return scriptContext.taxonomyGet(id); }

    @Export
    public Value activate(Value id) { return scriptContext.taxonomyActivate(id); }

    @Export
    public Value deactivate(Value id) { return scriptContext.taxonomyDeactivate(id); }

    @Export
    public Value delete(Value id) { return scriptContext.taxonomyDelete(id); }
  }

  /**
   * Observable operations. They can be created under either a case or an alert.
   */
  public class ObservableApi {
    @Export
    public Value find(Value query) { return scriptContext.observableFind(query); }

    @Export
    public Value createInCase(Value caseId, Value data) { return scriptContext.observableCreateInCase(caseId, data); }

    /**
     * The alert id comes first, mirroring createInCase with the case id first.
     */
    @Export
    public Value createInAlert(Value alertId, Value data) { return scriptContext.observableCreateInAlert(alertId, data); }

    @Export
    public Value get(Value id) { return scriptContext.observableGet(id); }

    @Export
    public Value update(Value id, Value data) { return scriptContext.observableUpdate(id, data); }

    /**
     * Same id-then-data shape as update, forwarded to observableUpdateAllTypes instead.
     */
    @Export
    public Value updateAllTypes(Value id, Value data) { return scriptContext.observableUpdateAllTypes(id, data); }

    /**
     * No separate id. The whole argument goes to the bridge as one Value.
     */
    @Export
    public Value bulkUpdate(Value data) { return scriptContext.observableBulkUpdate(data); }

    @Export
    public Value delete(Value id) { return scriptContext.observableDelete(id); }
  }

  /**
   * Procedure operations. Creation has single and bulk forms, each for a case and for an alert.
   */
  public class ProcedureApi {
    @Export
    public Value find(Value query) { return scriptContext.procedureFind(query); }
    
    @Export
    public Value createInCase(Value caseId, Value data) { return scriptContext.procedureCreateInCase(caseId, data); }

    /**
     * Same two-argument shape as createInCase. Only the bridge method differs.
     */
    @Export
    public Value bulkCreateInCase(Value caseId, Value data) { return scriptContext.procedureBulkCreateInCase(caseId, data); }

    @Export
    public Value createInAlert(Value alertId, Value data) { return scriptContext.procedureCreateInAlert(alertId, data); }

    @Export
    public Value bulkCreateInAlert(Value alertId, Value data) { return scriptContext.procedureBulkCreateInAlert(alertId, data); }

    @Export
    public Value update(Value id, Value data) { return scriptContext.procedureUpdate(id, data); }
    
    @Export
    public Value delete(Value id) { return scriptContext.procedureDelete(id); }
  }

  /**
   * The field is named describe and so is its first method, so a script writes
   * describe.describe(name).
   */
  public class DescribeApi {
    @Export
    public Value describe(Value name) { return scriptContext.describeDescribe(name); }

    /**
     * Takes an options Value, not a name, and forwards to describeDescribeAll.
     */
    @Export
    public Value describeAll(Value options) { return scriptContext.describeDescribeAll(options); }
  }

  /**
   * The only call here is get. It forwards the id to statusGet.
   */
  public class StatusApi {
    @Export
    public Value get(Value id) { return scriptContext.statusGet(id); }
  }

  /**
   * The standard find, create, get, update and delete set, each forwarded to a bridge method
   * prefixed dashboard.
   */
  public class DashboardApi {
    @Export
    public Value find(Value query) { return scriptContext.dashboardFind(query); }

    @Export
    public Value create(Value data) { return scriptContext.dashboardCreate(data); }

    @Export
    public Value get(Value id) { return scriptContext.dashboardGet(id); }

    @Export
    public Value update(Value id, Value data) { return scriptContext.dashboardUpdate(id, data); }

    @Export
    public Value delete(Value id) { return scriptContext.dashboardDelete(id); }
  }

  /**
   * The field is named permissions, but the bridge method is permissionList, in the singular.
   */
  public class PermissionsApi {
    @Export
    public Value list(Value query) { return scriptContext.permissionList(query); }
  }

  /**
   * Administrative calls. Most take one options or name Value and pass it to a bridge method
   * prefixed admin.
   */
  public class AdminApi {
    /**
     * Two arguments in this order: logger, then level.
     */
    @Export
    public Value setLogLevel(Value logger, Value level) { return scriptContext.adminSetLogLevel(logger, level); }

    /**
     * triggerCheck and triggerGlobalCheck both take a check name and forward to separate bridge
     * methods.
     */
    @Export
    public Value triggerCheck(Value checkName) { return scriptContext.adminTriggerCheck(checkName); }

    @Export
    public Value triggerGlobalCheck(Value checkName) { return scriptContext.adminTriggerGlobalCheck(checkName); }

    @Export
    public Value triggerDedup(Value options) { return scriptContext.adminTriggerDedup(options); }

    @Export
    public Value cancelCurrentCheck(Value options) { return scriptContext.adminCancelCurrentCheck(options); }

    @Export
    public Value indexStatus(Value options) { return scriptContext.adminIndexStatus(options); }

    @Export
    public Value reindex(Value options) { return scriptContext.adminReindex(options); }

    @Export
    public Value rebuild(Value options) { return scriptContext.adminRebuild(options); }

    /**
     * The three arguments keep this order when passed to the bridge: index, type, then options.
     */
    @Export
    public Value schemaRepair(Value index, Value type, Value options) { return scriptContext.adminSchemaRepair(index, type, options); }

    /**
     * Same index, type, options order as schemaRepair, forwarded to adminSchemaInfo.
     */
    @Export
    public Value schemaInfo(Value index, Value type, Value options) { return scriptContext.adminSchemaInfo(index, type, options); }
  }

  /**
   * Alert operations, including the link between alerts and cases.
   */
  public class AlertApi {
    @Export
    public Value find(Value query) { return scriptContext.alertFind(query); }
    
    @Export
    public Value create(Value data) { return scriptContext.alertCreate(data); }

    @Export
    public Value get(Value id) { return scriptContext.alertGet(id); }

    @Export
    public Value update(Value id, Value data) { return scriptContext.alertUpdate(id, data); }

    @Export
    public Value bulkUpdate(Value data) { return scriptContext.alertBulkUpdate(data); }
    
    /**
     * Two overloads share the exported name createCase. The host picks one by argument count, so a
     * script calling createCase(id) lands on the one-argument form below.
     */
    @Export
    public Value createCase(Value alertId, Value caseTemplate) { return scriptContext.alertCreateCase(alertId, caseTemplate); }

    /**
     * Passes null as the template, so the bridge's alertCreateCase must accept a null
     * caseTemplate.
     */
    @Export
    public Value createCase(Value alertId) { return scriptContext.alertCreateCase(alertId, null); }
    
    /**
     * followAlert and unfollowAlert take only the alert id.
     */
    @Export
    public Value followAlert(Value id) { return scriptContext.alertFollowAlert(id); }

    @Export
    public Value unfollowAlert(Value id) { return scriptContext.alertUnfollowAlert(id); }

    @Export
    public Value delete(Value id) { return scriptContext.alertDelete(id); }

    /**
     * No separate id. The single argument reaches alertBulkDelete as one Value.
     */
    @Export
    public Value bulkDelete(Value data) { return scriptContext.alertBulkDelete(data); }

    /**
     * The alert id comes first and the case id second. case.unlinkAlert uses the opposite order.
     */
    @Export
    public Value mergeWithCase(Value alertId, Value caseId) { return scriptContext.alertMergeWithCase(alertId, caseId); }

    /**
     * Same argument order as mergeWithCase, forwarded to alertImportInCase instead.
     */
    @Export
    public Value importInCase(Value alertId, Value caseId) { return scriptContext.alertImportInCase(alertId, caseId); }

    /**
     * No separate ids. The single argument reaches alertBulkMergeWithCase as one Value.
     */
    @Export
    public Value bulkMergeWithCase(Value data) { return scriptContext.alertBulkMergeWithCase(data); }

    @Export
    public Value fixCaseLink(Value id) { return scriptContext.alertFixCaseLink(id); }
  }

  /**
   * find, create, update and delete only. This group has no get call.
   */
  public class CaseStatusApi {
    @Export
    public Value find(Value query) { return scriptContext.caseStatusFind(query); }
    
    @Export
    public Value create(Value data) { return scriptContext.caseStatusCreate(data); }

    @Export
    public Value update(Value id, Value data) { return scriptContext.caseStatusUpdate(id, data); }

    @Export
    public Value delete(Value id) { return scriptContext.caseStatusDelete(id); }
  }

  /**
   * Same four-call shape as caseStatus, forwarded to bridge methods prefixed alertStatus.
   */
  public class AlertStatusApi {
    @Export
    public Value find(Value query) { return scriptContext.alertStatusFind(query); }
    
    @Export
    public Value create(Value data) { return scriptContext.alertStatusCreate(data); }

    @Export
    public Value update(Value id, Value data) { return scriptContext.alertStatusUpdate(id, data); }

    @Export
    public Value delete(Value id) { return scriptContext.alertStatusDelete(id); }
  }
  
  /**
   * Comment operations. Creation takes the parent's id first, either a case or an alert.
   */
  public class CommentApi {
    @Export
    public Value find(Value query) { return scriptContext.commentFind(query); }
    
    @Export
    public Value createInCase(Value caseId, Value data) { return scriptContext.commentCreateInCase(caseId, data); }

    @Export
    public Value createInAlert(Value alertId, Value data) { return scriptContext.commentCreateInAlert(alertId, data); }

    @Export
    public Value update(Value id, Value data) { return scriptContext.commentUpdate(id, data); }

    @Export
    public Value delete(Value id) { return scriptContext.commentDelete(id); }
  }
  
  /**
   * Lookup, update and deletion of tags, each forwarded to a bridge method prefixed tag.
   */
  public class TagApi {
    @Export
    public Value find(Value query) { return scriptContext.tagFind(query); }
    
    @Export
    public Value get(Value id) { return scriptContext.tagGet(id); }

    @Export
    public Value update(Value id, Value data) { return scriptContext.tagUpdate(id, data); }

    @Export
    public Value delete(Value id) { return scriptContext.tagDelete(id); }
  }

  /**
   * Each call takes one options Value and forwards it to a bridge method prefixed authentication.
   */
  public class AuthenticationApi {
    /**
     * logoutGet and logoutPost take the same argument and forward to two separate bridge methods.
     */
    @Export
    public Value logoutGet(Value options) { return scriptContext.authenticationLogoutGet(options); }
    
    @Export
    public Value logoutPost(Value options) { return scriptContext.authenticationLogoutPost(options); }

    @Export
    public Value totpGetSecret(Value options) { return scriptContext.authenticationTotpGetSecret(options); }

    @Export
    public Value totpSetSecret(Value options) { return scriptContext.authenticationTotpSetSecret(options); }

    @Export
    public Value totpUnsetSelfSecret(Value options) { return scriptContext.authenticationTotpUnsetSelfSecret(options); }

    @Export
    public Value totpUnsetUserSecret(Value options) { return scriptContext.authenticationTotpUnsetUserSecret(options); }
  }

  /**
   * Case operations, exposed to scripts through the caze field.
   */
  public class CaseApi {
    @Export
    public Value find(Value query) { return scriptContext.caseFind(query); }

    @Export
    public Value create(Value data) { return scriptContext.caseCreate(data); }

    @Export
    public Value get(Value id) { return scriptContext.caseGet(id); }

    @Export
    public Value update(Value id, Value data) { return scriptContext.caseUpdate(id, data); }

    @Export
    public Value bulkUpdate(Value data) { return scriptContext.caseBulkUpdate(data); }

    @Export
    public Value delete(Value id) { return scriptContext.caseDelete(id); }

    /**
     * Takes one data Value and no separate ids.
     */
    @Export
    public Value merge(Value data) { return scriptContext.caseMerge(data); }

    /**
     * The case id comes first. For example, caze.unlinkAlert(c, a) reaches the bridge as
     * caseUnlinkAlert(c, a), while alert.mergeWithCase takes (a, c).
     */
    @Export
    public Value unlinkAlert(Value caseId, Value alertId) { return scriptContext.caseUnlinkAlert(caseId, alertId); }

    @Export
    public Value mergeSimilarObservables(Value data) { return scriptContext.caseMergeSimilarObservables(data); }

    @Export
    public Value bulkApplyCaseTemplate(Value data) { return scriptContext.caseBulkApplyCaseTemplate(data); }

    /**
     * The owner is passed unconverted, after the case id.
     */
    @Export
    public Value changeCaseOwnership(Value caseId, Value owner) { return scriptContext.caseChangeCaseOwnership(caseId, owner); }

    @Export
    public Value manageCaseAccess(Value caseId, Value data) { return scriptContext.caseManageCaseAccess(caseId, data); }

    /**
     * The bulk form takes only data. manageCaseAccess above takes the case id first.
     */
    @Export
    public Value bulkManageCaseAccess(Value data) { return scriptContext.caseBulkManageCaseAccess(data); }
  }

  /**
   * Sharing operations. Each bridge method is the word share plus the operation, such as
   * shareShareCase or shareRemoveShare.
   */
  public class ShareApi {
    @Export
    public Value shareCase(Value caseId, Value data) { return scriptContext.shareShareCase(caseId, data); }

    @Export
    public Value setCaseShares(Value caseId, Value data) { return scriptContext.shareSetCaseShares(caseId, data); }

    /**
     * removeShare takes one id. removeShares below takes a single data Value instead.
     */
    @Export
    public Value removeShare(Value id) { return scriptContext.shareRemoveShare(id); }

    @Export
    public Value removeShares(Value data) { return scriptContext.shareRemoveShares(data); }

    /**
     * The case id comes first and the data second. The task and observable variants below follow
     * the same order.
     */
    @Export
    public Value removeSharesFromCase(Value caseId, Value data) { return scriptContext.shareRemoveSharesFromCase(caseId, data); }

    @Export
    public Value removeTaskShares(Value taskId, Value data) { return scriptContext.shareRemoveTaskShares(taskId, data); }

    @Export
    public Value removeObservableShares(Value observableId, Value data) { return scriptContext.shareRemoveObservableShares(observableId, data); }

    @Export
    public Value updateShare(Value id, Value data) { return scriptContext.shareUpdateShare(id, data); }

    /**
     * The three list calls each take one query and forward to separate bridge methods.
     */
    @Export
    public Value listShareCases(Value query) { return scriptContext.shareListShareCases(query); }

    @Export
    public Value listShareTasks(Value query) { return scriptContext.shareListShareTasks(query); }

    @Export
    public Value listShareObservables(Value query) { return scriptContext.shareListShareObservables(query); }

    @Export
    public Value shareTask(Value taskId, Value data) { return scriptContext.shareShareTask(taskId, data); }

    @Export
    public Value shareObservable(Value observableId, Value data) { return scriptContext.shareShareObservable(observableId, data); }
  }

  /**
   * Custom-event operations. Creation takes the case id first.
   */
  public class CustomEventApi {
    @Export
    public Value find(Value query) { return scriptContext.customEventFind(query); }

    @Export
    public Value createInCase(Value caseId, Value data) { return scriptContext.customEventCreateInCase(caseId, data); }

    @Export
    public Value update(Value id, Value data) { return scriptContext.customEventUpdate(id, data); }

    @Export
    public Value delete(Value id) { return scriptContext.customEventDelete(id); }
  }


  /**
   * Log operations. Unlike most groups, create here takes a parent id.
   */
  public class LogApi {
    
    @Export
    public Value find(Value query) { return scriptContext.logFind(query); }
    
    /**
     * The task id comes first and the data second, where most groups' create takes data alone.
     */
    @Export
    public Value create(Value taskId, Value data) { return scriptContext.logCreate(taskId, data); }

    @Export
    public Value update(Value id, Value data) { return scriptContext.logUpdate(id, data); }

    @Export
    public Value delete(Value id) { return scriptContext.logDelete(id); }
    
    /**
     * The log id comes first and the attachment id second.
     */
    @Export
    public Value deleteAttachment(Value id, Value attachmentId) { return scriptContext.logDeleteAttachment(id, attachmentId); }
  }


  /**
   * create, update and delete, each forwarded to a bridge method prefixed catalogOfPattern.
   */
  public class CatalogOfPatternApi {
    @Export
    public Value create(Value data) { return scriptContext.catalogOfPatternCreate(data); }

    @Export
    public Value update(Value id, Value data) { return scriptContext.catalogOfPatternUpdate(id, data); }

    @Export
    public Value delete(Value id) { return scriptContext.catalogOfPatternDelete(id); }
  }

  /**
   * The only call here returns the bridge's timeline Value for one case id.
   */
  public class TimelineApi {
    @Export
    public Value forCase(Value caseId) { return scriptContext.timelineForCase(caseId); }
  }

  /**
   * Organisation operations, including links between organisations.
   */
  public class OrganisationApi {
    @Export
    public Value find(Value query) { return scriptContext.organisationFind(query); }
    
    @Export
    public Value create(Value data) { return scriptContext.organisationCreate(data); }
    
    @Export
    public Value get(Value id) { return scriptContext.organisationGet(id); }
    
    @Export
    public Value update(Value id, Value data) { return scriptContext.organisationUpdate(id, data); }
    
    /**
     * Argument order is source organisation, target, then data. Swapping the first two links the
     * organisations the other way round in the call.
     */
    @Export
    public Value link(Value organisationId, Value targetId, Value data) { return scriptContext.organisationLink(organisationId, targetId, data); }
    
    /**
     * Takes the source organisation and one data Value, with no target id.
     */
    @Export
    public Value bulkLink(Value organisationId, Value data) { return scriptContext.organisationBulkLink(organisationId,data); }
    
    /**
     * Two ids and no data argument, in the same order as link: source, then target.
     */
    @Export
    public Value unlink(Value organisationId, Value targetId) { return scriptContext.organisationUnlink(organisationId, targetId); }
    
    /**
     * listLinks and listSharingProfiles both take only the organisation id.
     */
    @Export
    public Value listLinks(Value organisationId) { return scriptContext.organisationListLinks(organisationId); }
    
    @Export
    public Value listSharingProfiles(Value organisationId) { return scriptContext.organisationListSharingProfiles(organisationId); }
  }

  /**
   * The standard find, create, get, update and delete set, each forwarded to a bridge method
   * prefixed profile.
   */
  public class ProfileApi {
    @Export
    public Value find(Value query) { return scriptContext.profileFind(query); }
    
    @Export
    public Value create(Value data) { return scriptContext.profileCreate(data); }

    @Export
    public Value get(Value id) { return scriptContext.profileGet(id); }

    @Export
    public Value update(Value id, Value data) { return scriptContext.profileUpdate(id, data); }

    @Export
    public Value delete(Value id) { return scriptContext.profileDelete(id); }
  }

  public class ImportExportApi {
    /**
     * The case id comes first and the password second, and the password reaches the bridge
     * unconverted.
     */
    @Export
    public Value export(Value caseId, Value password) { return scriptContext.importExportExport(caseId, password); }

    @Export
    public Value importCase(Value data) { return scriptContext.importExportImportCase(data); }
  }

  /**
   * The only call forwards to gdprRunNow. The bridge method is spelled in lower case, unlike the
   * field name.
   */
  public class GDPRApi {
    @Export
    public Value runNow(Value options) { return scriptContext.gdprRunNow(options); }
  }

  public class LicenseApi {
    /**
     * getCurrent and get both take an options Value and forward to separate bridge methods.
     */
    @Export
    public Value getCurrent(Value options) { return scriptContext.licenseGetCurrent(options); }

    @Export
    public Value get(Value options) { return scriptContext.licenseGet(options); }

    /**
     * addAndActivate and activate both take one data Value and forward to separate bridge methods.
     */
    @Export
    public Value addAndActivate(Value data) { return scriptContext.licenseAddAndActivate(data); }

    @Export
    public Value activate(Value data) { return scriptContext.licenseActivate(data); }

    @Export
    public Value getChallenge(Value options) { return scriptContext.licenseGetChallenge(options); }
  }


  /**
   * Only find uses a function prefix on the bridge. create, update and delete forward to bridge
   * methods prefixed script.
   */
  public class FunctionApi {
    @Export
    public Value find(Value query) { return scriptContext.functionFind(query); }

    @Export
    public Value create(Value data) { return scriptContext.scriptCreate(data); }

    @Export
    public Value update(Value id, Value data) { return scriptContext.scriptUpdate(id, data); }

    @Export
    public Value delete(Value id) { return scriptContext.scriptDelete(id); }
  }

  public class BrandingApi {
    /**
     * The only call takes one id and forwards it to brandingDeleteAttachment.
     */
    @Export
    public Value deleteAttachment(Value id) { return scriptContext.brandingDeleteAttachment(id); }
  }
  /**
   * Exposed to scripts under the field name cortex, not under the class name.
   */
  public class CortexFunctionApi {
    /**
     * createJob and createAction each take one data Value and forward to separate bridge methods.
     */
    @Export
    public Value createJob(Value data) { return scriptContext.cortexCreateJob(data); }

    @Export
    public Value createAction(Value data) { return scriptContext.cortexCreateAction(data); }

    /**
     * The entity type comes first and the entity id second, both passed through unconverted.
     */
    @Export
    public Value listResponders(Value entityType, Value entityId) { return scriptContext.cortexListResponders(entityType, entityId); }

    /**
     * The only call in this group that takes no arguments.
     */
    @Export
    public Value listAnalyzers() { return scriptContext.cortexListAnalyzers(); }
  }
}
