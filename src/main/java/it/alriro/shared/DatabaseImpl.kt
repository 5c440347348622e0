/*
 * Defines the app's SQLite storage through SQLDelight: a Database implementation that hands out
 * one query holder per table or view area, all sharing one SqlDriver, plus a Schema object that
 * either builds the version 4 layout from nothing or steps an older database up to it. A fresh
 * database goes through create, which first makes the tables. It then builds layered views that
 * narrow content to the user holding a valid access token, and finally adds indexes and typology
 * seed rows. An existing database goes through migrate, which runs each version step in ascending
 * order and runs any AfterVersion callbacks between steps. The two extension functions on
 * Database::class are the entry points that return the schema and build an instance.
 */
package it.alriro.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import it.alriro.Database
import it.alriro.db.AppointmentSlotQueries
import it.alriro.db.AttachmentQueries
import it.alriro.db.CertificateQueries
import it.alriro.db.ClinicConfigsQueries
import it.alriro.db.ContentQueries
import it.alriro.db.DrugQueries
import it.alriro.db.FaqEntryQueries
import it.alriro.db.PatientConfigurationQueries
import it.alriro.db.PatientContentQueries
import it.alriro.db.PatientGlance
import it.alriro.db.PatientGlanceQueries
import it.alriro.db.PractitionerConfigsQueries
import it.alriro.db.PrescriptionContentQueries
import it.alriro.db.PrescriptionRequest
import it.alriro.db.PrescriptionRequestQueries
import it.alriro.db.SpecialMessageQueries
import it.alriro.db.SummaryInfoCellQueries
import it.alriro.db.SummaryInfoQueries
import it.alriro.db.Token
import it.alriro.db.TokenQueries
import it.alriro.db.UserLoginState
import it.alriro.db.UserLoginStateQueries
import it.alriro.db.UserQueries
import it.alriro.db.VisitQueries
import kotlin.reflect.KClass

/**
 * Every query holder below is built once from the same driver that TransacterImpl receives, so a
 * transaction started on this object also covers statements run through any holder. The four
 * adapters go only to the holders whose tables need custom column adapters, and every other holder
 * gets just the driver.
 */
internal class DatabaseImpl(
  driver: SqlDriver,
  patientGlanceAdapter: PatientGlance.Adapter,
  prescriptionRequestAdapter: PrescriptionRequest.Adapter,
  tokenAdapter: Token.Adapter,
  userLoginStateAdapter: UserLoginState.Adapter,
) : TransacterImpl(driver), Database {
  public override val appointmentSlotQueries: AppointmentSlotQueries = AppointmentSlotQueries(driver)

  public override val attachmentQueries: AttachmentQueries = AttachmentQueries(driver)

  public override val certificateQueries: CertificateQueries = CertificateQueries(driver)

  public override val clinicConfigsQueries: ClinicConfigsQueries = ClinicConfigsQueries(driver)

  public override val contentQueries: ContentQueries = ContentQueries(driver)

  public override val drugQueries: DrugQueries = DrugQueries(driver)

  public override val faqEntryQueries: FaqEntryQueries = FaqEntryQueries(driver)

  public override val patientConfigurationQueries: PatientConfigurationQueries =
      PatientConfigurationQueries(driver)

  public override val patientContentQueries: PatientContentQueries = PatientContentQueries(driver)

  public override val patientGlanceQueries: PatientGlanceQueries =
      PatientGlanceQueries(driver, patientGlanceAdapter)

  public override val practitionerConfigsQueries: PractitionerConfigsQueries =
      PractitionerConfigsQueries(driver)

  /**
   * Receives the same PrescriptionRequest adapter instance as prescriptionRequestQueries below, so
   * a change to that adapter affects both holders at once.
   */
  public override val prescriptionContentQueries: PrescriptionContentQueries =
      PrescriptionContentQueries(driver, prescriptionRequestAdapter)

  public override val prescriptionRequestQueries: PrescriptionRequestQueries =
      PrescriptionRequestQueries(driver, prescriptionRequestAdapter)

  public override val specialMessageQueries: SpecialMessageQueries = SpecialMessageQueries(driver)

  public override val summaryInfoQueries: SummaryInfoQueries = SummaryInfoQueries(driver)

  public override val summaryInfoCellQueries: SummaryInfoCellQueries =
      SummaryInfoCellQueries(driver)

  /**
   * Token rows feed the ValidAccessToken view, so what is written through this holder decides
   * which user, if any, the LoggedUser and LoggedUserContent views expose.
   */
  public override val tokenQueries: TokenQueries = TokenQueries(driver, tokenAdapter)

  public override val userQueries: UserQueries = UserQueries(driver)

  /**
   * The UserLoginState table this holder uses exists on upgraded databases only after the step
   * from version 3 to 4 has run.
   */
  public override val userLoginStateQueries: UserLoginStateQueries =
      UserLoginStateQueries(driver, userLoginStateAdapter)

  public override val visitQueries: VisitQueries = VisitQueries(driver)

  /**
   * Singleton that SQLDelight drivers use to build or upgrade the database; create and the
   * migration steps must end in the same layout, or upgraded and fresh databases will differ.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Matches the layout that create builds and the last step migrateInternal knows, which is the
    // 3 to 4 step. A new migration step for 4 to 5 only runs once this is raised to 5, because its
    // guard needs newVersion greater than 4.
    public override val version: Long
      get() = 4

    // Runs every statement in a fixed order: tables, then views, each of which reads only tables
    // and views created before it, then indexes, then seed rows. IF NOT EXISTS on each object
    // means a second run on an existing database skips objects that are already there instead of
    // failing, but it also leaves an older definition of such an object unchanged.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Only Id is required, so every other column may be null; dates here, as in the other
      // tables, are stored as INTEGER values.
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS AppointmentRequest
              |(
              |    Id                        TEXT NOT NULL PRIMARY KEY,
              |    UserId                    TEXT,
              |    PatientId                 TEXT,
              |    PatientGuid               TEXT,
              |    PractitionerId            TEXT,
              |    Notes                     TEXT,
              |    AppointmentDate           INTEGER,
              |    CreatedAt                 INTEGER,
              |    UpdatedAt                 INTEGER,
              |    AppointmentType           TEXT,
              |    Status                    TEXT,
              |    EventId                   TEXT,
              |    EmrAppointmentDataBlobbed TEXT,
              |    Archived                  INTEGER
              |)
              """.trimMargin(),
        parameters = 0,
      )
      // A slot is unique per combination of Id, ParentSlotId and DeadlineTypeId, so one Id can
      // repeat under a different parent or deadline type. The 1 to 2 migration step creates the
      // same table and must be kept identical to this definition.
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS AppointmentSlot (
              |    Id TEXT NOT NULL,
              |    ParentSlotId TEXT NOT NULL,
              |    DeadlineTypeId TEXT NOT NULL,
              |    StartAt INTEGER NOT NULL,
              |    EndAt INTEGER NOT NULL,
              |
              |    PRIMARY KEY(Id, ParentSlotId, DeadlineTypeId)
              |)
              """.trimMargin(),
        parameters = 0,
      )
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS Attachment
              |(
              |    Id                  TEXT NOT NULL PRIMARY KEY,
              |    ContentId           TEXT NOT NULL,
              |    FileName            TEXT NOT NULL,
              |    RemoteRelativeUrl   TEXT
              |)
              """.trimMargin(),
        parameters = 0,
      )
      // One certificate row per combination of patient, category, type and custom flag.
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS Certificate
              |(
              |    PatientGuid            TEXT NOT NULL,
              |    CertificateType   TEXT,
              |    Category          TEXT,
              |    IsCustom          INTEGER,
              |    Description       TEXT,
              |    Explanation       TEXT,
              |    FormDataBlobbed   TEXT,
              |
              |    PRIMARY KEY (PatientGuid, Category, CertificateType, IsCustom)
              |)
              """.trimMargin(),
        parameters = 0,
      )
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS ClinicConfigs
              |(
              |    Id                      TEXT NOT NULL PRIMARY KEY,
              |    ClinicAddress           TEXT,
              |    ClinicTown              TEXT,
              |    ClinicProvince          TEXT,
              |    ClinicPhone             TEXT,
              |    ClinicEmail             TEXT,
              |    ClinicTimeTablesBlobbed TEXT,
              |    UserId                  TEXT
              |)
              """.trimMargin(),
        parameters = 0,
      )
      // Group is quoted because GROUP is an SQL keyword. Id is an AUTOINCREMENT rowid, so SQLite
      // hands out increasing ids and does not reuse ones freed by deletes.
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS Config
              |(
              |    "Group"    TEXT,
              |    Key        TEXT,
              |    Value      TEXT,
              |    Id         INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
              |    UserId     TEXT,
              |    LastUpdate INTEGER
              |)
              """.trimMargin(),
        parameters = 0,
      )
      // Central table read by every view below: Typology is matched to ContentTypology.Code,
      // LinkToPrescription to PrescriptionRequest.Id, EventFromContentId to another Content.Id,
      // and UserId to the logged user. ExtraInfo stays last because the 1 to 2 step appends it
      // with ALTER TABLE, so c.* gives the same column order on fresh and on upgraded databases.
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS Content
              |(
              |    Id                   TEXT NOT NULL PRIMARY KEY,
              |    UserId               TEXT,
              |    PatientGuid          TEXT,
              |    MessageDate          INTEGER,
              |    UpdatedAt            INTEGER,
              |    Title                TEXT,
              |    Message              TEXT,
              |    EncodedMessage       TEXT,
              |    IsHtml               INTEGER,
              |    HtmlContent          TEXT,
              |    Date                 INTEGER,
              |    Read                 INTEGER,
              |    GlobalMessageId      TEXT,
              |    LinkToPrescription   TEXT,
              |    ContentSummary       TEXT,
              |    Archived             INTEGER,
              |    DurationString       TEXT,
              |    EventGuid            TEXT,
              |    Typology             TEXT,
              |    SubTypology          TEXT,
              |    AppointmentRequestId TEXT,
              |    EventFromContentId   TEXT,
              |    PractitionerId       TEXT,
              |    AttachmentsCount     INTEGER,
              |    ExtraInfo            TEXT
              |)
              """.trimMargin(),
        parameters = 0,
      )
      // Maps each typology code to the category that LoggedUserContent attaches and the later
      // views filter on; its rows are seeded at the end of create.
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS ContentTypology
              |(
              |    Code TEXT PRIMARY KEY,
              |    Category TEXT NOT NULL
              |)
              """.trimMargin(),
        parameters = 0,
      )
      // One drug row per patient and prescription code.
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS Drug
              |(
              |    PatientGuid            TEXT NOT NULL,
              |    PrescriptionCode       TEXT,
              |    ApplicationDate        INTEGER,
              |    Description            TEXT,
              |    PackagesNumber         INTEGER,
              |
              |    PRIMARY KEY (PatientGuid, PrescriptionCode)
              |)
              """.trimMargin(),
        parameters = 0,
      )
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS FaqEntry
              |(
              |    Title            TEXT NOT NULL PRIMARY KEY,
              |    Question         TEXT NOT NULL,
              |    Answer           TEXT NOT NULL
              |)
              """.trimMargin(),
        parameters = 0,
      )
      // Holds one row of feature flags per PatientGlance id.
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS PatientConfiguration
              |(
              |    PatientGlanceId        TEXT PRIMARY KEY NOT NULL,
              |    IsSummaryEnabled       INTEGER,
              |    IsPrescriptionsEnabled INTEGER,
              |    IsDocumentsEnabled     INTEGER,
              |    IsAppointmentsEnabled  INTEGER,
              |    IsChatEnabled          INTEGER
              |)
              """.trimMargin(),
        parameters = 0,
      )
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS PatientGlance
              |(
              |    Id                TEXT NOT NULL PRIMARY KEY,
              |    UserId            TEXT NOT NULL,
              |    PatientGuid       TEXT NOT NULL,
              |    UpdatedAt         INTEGER,
              |    FiscalCode        TEXT,
              |    PractitionerId    TEXT,
              |    Surname           TEXT,
              |    Name              TEXT,
              |    Gender            TEXT,
              |    Notifications     INTEGER,
              |    NextAppointmentId TEXT,
              |    NextAppointment   INTEGER,
              |    AttachStatus      TEXT
              |)
              """.trimMargin(),
        parameters = 0,
      )
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS PractitionerConfigs
              |(
              |    PractitionerId          TEXT NOT NULL PRIMARY KEY,
              |    PractitionerLabel       TEXT,
              |    PractitionerTitle       TEXT,
              |    PractitionerName        TEXT,
              |    PractitionerSurname     TEXT,
              |    Retiring                INTEGER,
              |    AvatarUrl               TEXT,
              |    IsSummaryEnabled        INTEGER,
              |    IsPrescriptionsEnabled  INTEGER,
              |    IsDocumentsEnabled      INTEGER,
              |    IsAppointmentsEnabled   INTEGER,
              |    IsChatEnabled           INTEGER
              |)
              """.trimMargin(),
        parameters = 0,
      )
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS PrescriptionRequest
              |(
              |    Id                    TEXT NOT NULL PRIMARY KEY,
              |    UserId                TEXT,
              |    PatientGuid           TEXT,
              |    MessageDate           INTEGER,
              |    UpdatedAt             INTEGER,
              |    PatientId             TEXT,
              |    PractitionerId        TEXT,
              |    Description           TEXT,
              |    Note                  TEXT,
              |    Detail                TEXT,
              |    PackagesNumber        INTEGER,
              |    Status                TEXT,
              |    CertificateType       TEXT,
              |    PrescriptionCode      TEXT,
              |    Reason                TEXT,
              |    FormResponseBlobbed   TEXT,
              |    PrescriptionType      TEXT,
              |    Archived              INTEGER
              |)
              """.trimMargin(),
        parameters = 0,
      )
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS SpecialMessage
              |(
              |    Id             TEXT NOT NULL PRIMARY KEY,
              |    Title          TEXT,
              |    Description    TEXT,
              |    PublishingDate INTEGER,
              |    CreationDate   INTEGER,
              |    UpdateDate     INTEGER,
              |    Readed         INTEGER,
              |    UserId         TEXT,
              |    LastUpdate     INTEGER
              |)
              """.trimMargin(),
        parameters = 0,
      )
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS SummaryInfo
              |(
              |    Id         TEXT NOT NULL PRIMARY KEY,
              |    PatientId  TEXT NOT NULL,
              |    Category   TEXT NOT NULL,
              |    Enabled    INTEGER
              |)
              """.trimMargin(),
        parameters = 0,
      )
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS SummaryInfoCell
              |(
              |    SummaryInfoId         TEXT NOT NULL PRIMARY KEY,
              |    JsonContent           TEXT NOT NULL
              |)
              """.trimMargin(),
        parameters = 0,
      )
      // Allows one token per user and type; ValidAccessToken reads only the access type. ExpireAt
      // is compared against epoch milliseconds there, so a value stored in seconds would be a
      // thousand times too small and would always count as expired.
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS Token
              |(
              |    UserId           TEXT NOT NULL,
              |    Type             TEXT,
              |    Token            TEXT,
              |    ExpireAt         INTEGER,
              |
              |    PRIMARY KEY (UserId, Type)
              |)
              """.trimMargin(),
        parameters = 0,
      )
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS User
              |(
              |    Id               TEXT NOT NULL PRIMARY KEY,
              |    Name             TEXT,
              |    Surname          TEXT,
              |    FiscalCode       TEXT,
              |    Phone            TEXT,
              |    Gender           TEXT,
              |    PractitionerId   TEXT,
              |    AttachedPatients INTEGER,
              |    PrivacyConsent   INTEGER,
              |    UnverifiedEmail  TEXT,
              |    Email            TEXT,
              |    EmailVerifiedAt  INTEGER
              |)
              """.trimMargin(),
        parameters = 0,
      )
      // Timestamp is an INTEGER PRIMARY KEY, which SQLite treats as the rowid, so an insert that
      // omits it gets one assigned, while an insert that repeats an existing Timestamp hits a key
      // conflict. The default of 0 lets inserts omit HasSkippedEmailSetup without breaking its NOT
      // NULL rule. The 3 to 4 step creates the same table.
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS UserLoginState
              |(
              |    Timestamp       INTEGER PRIMARY KEY,
              |    Step            TEXT NOT NULL,
              |    Phone           TEXT,
              |    Email           TEXT,
              |    RedactedValue   TEXT,
              |    HasSkippedEmailSetup  INTEGER NOT NULL DEFAULT 0
              |)
              """.trimMargin(),
        parameters = 0,
      )
      // ApplicationDate is part of the key, so the same prescription code can be recorded for one
      // patient on several dates.
      driver.execute(
        identifier = null,
        sql = """
              |CREATE TABLE IF NOT EXISTS Visit
              |(
              |    PatientGuid            TEXT NOT NULL,
              |    PrescriptionCode       TEXT,
              |    ApplicationDate        INTEGER,
              |    Description            TEXT,
              |
              |    PRIMARY KEY (PatientGuid, PrescriptionCode, ApplicationDate)
              |)
              """.trimMargin(),
        parameters = 0,
      )
      // Keeps only access tokens whose Token is neither null nor empty and whose ExpireAt is still
      // in the future. strftime with %s and now gives Unix seconds, and multiplying by 1000 turns
      // that into milliseconds; at 1,000 seconds the threshold is 1,000,000, so an ExpireAt of
      // 1,000,001 passes and 1,000,000 does not. LIMIT 1 caps the view at a single row.
      driver.execute(
        identifier = null,
        sql = """
              |CREATE VIEW IF NOT EXISTS ValidAccessToken AS
              |SELECT * FROM Token t
              |WHERE COALESCE(t.Token, '') <> ''
              |AND t.ExpireAt > (strftime('%s', 'now') * 1000)
              |AND t.Type = 'access'
              |LIMIT 1
              """.trimMargin(),
        parameters = 0,
      )
      // Adds the token to the matching User row. The view is empty when no valid access token
      // exists or when no User row has that token's UserId.
      driver.execute(
        identifier = null,
        sql = """
              |CREATE VIEW IF NOT EXISTS LoggedUser AS
              |SELECT u.*, t.Token FROM User u
              |JOIN ValidAccessToken t ON u.Id = t.UserId
              |LIMIT 1
              """.trimMargin(),
        parameters = 0,
      )
      // When LoggedUser is empty the subquery yields NULL, and c.UserId = NULL is never true, so
      // this view and every view built on it return nothing until a valid access token is present.
      // The LEFT JOIN keeps content whose Typology has no ContentTypology row and gives it a blank
      // category; for example, an unseeded typology x lands in the last branch of PatientContent,
      // because a blank value is not in its excluded list.
      driver.execute(
        identifier = null,
        sql = """
              |CREATE VIEW IF NOT EXISTS LoggedUserContent AS
              |SELECT c.*, COALESCE(t.Category, '') AS TypologyCategory FROM Content c
              |LEFT JOIN ContentTypology t ON c.Typology = t.Code
              |WHERE c.UserId = (SELECT Id FROM LoggedUser)
              """.trimMargin(),
        parameters = 0,
      )
      // Picks the logged user's appointment content that was not derived from another content, has
      // no request id, and is not pointed to through EventFromContentId by any Content row of any
      // user. For example, content A with both fields null appears here until some row arrives
      // with EventFromContentId equal to A. After that, A leaves this view and becomes a source
      // that the first PatientContent branch can pair with that response.
      driver.execute(
        identifier = null,
        sql = """
              |CREATE VIEW IF NOT EXISTS AppointmentFromPediatrician AS
              |SELECT c.* FROM LoggedUserContent c
              |WHERE c.EventFromContentId IS NULL
              |AND c.AppointmentRequestId IS NULL
              |AND c.Id IS NOT NULL -- this clause is no-sense, but SQLDelight is not creating the view without it
              |AND c.Id NOT IN (SELECT EventFromContentId FROM Content WHERE EventFromContentId IS NOT NULL)
              |AND c.TypologyCategory IN ('APPOINTMENT')
              """.trimMargin(),
        parameters = 0,
      )
      // For each EventFromContentId, keeps only the rows whose MessageDate equals the largest one
      // for that source. With responses to X at 10 and 20, only the 20 row survives, and two rows
      // both at 20 would both be kept. The maximum is taken across every category, so if the
      // newest row for X is not an appointment, X gets no row. A row with a null MessageDate never
      // equals the maximum and is never kept.
      driver.execute(
        identifier = null,
        sql = """
              |CREATE VIEW IF NOT EXISTS AppointmentFromRequest AS
              |SELECT c.* FROM LoggedUserContent c
              |INNER JOIN (SELECT cn.EventFromContentId, MAX(cn.MessageDate) AS mx FROM LoggedUserContent cn GROUP BY EventFromContentId) m ON c.EventFromContentId = m.EventFromContentId AND c.MessageDate = m.mx
              |WHERE c.EventFromContentId IS NOT NULL
              |AND c.TypologyCategory IN ('APPOINTMENT')
              """.trimMargin(),
        parameters = 0,
      )
      // Each of the four branches adds exactly eleven columns so that UNION can line them up by
      // position; UNION then drops rows that are identical in every column. Prescription-category
      // rows match none of the branches. Appointment responses appear only through the first
      // branch's Appointment columns, because the third branch needs a null EventFromContentId and
      // the fourth excludes the appointment category. Rows without a PatientGuid are dropped, and
      // the newest MessageDate comes first.
      driver.execute(
        identifier = null,
        sql = """
              |CREATE VIEW IF NOT EXISTS PatientContent AS
              |SELECT * FROM (
              |    -- Appointments generated from a request from user
              |    SELECT
              |        c.*
              |        ,a.Id AS AppointmentId
              |        ,a.MessageDate AS AppointmentCreationDate
              |        ,a.Date AS AppointmentDate
              |        ,a.Title AS AppointmentTitle
              |        ,a.Message AS AppointmentMessage
              |        ,a.Message AS AppointmentSummary
              |        ,a.Read AS AppointmentRead
              |        ,a.Archived AS AppointmentArchived
              |        ,a.Typology AS AppointmentTypology
              |        ,a.SubTypology AS AppointmentSubTypology
              |        ,COALESCE(a.DurationString, c.DurationString) AS AppointmentDuration
              |    FROM LoggedUserContent c
              |    JOIN AppointmentFromRequest a ON c.Id = a.EventFromContentId
              |    UNION
              |    -- Deadlines without a response
              |    SELECT c.*, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL
              |    FROM LoggedUserContent c
              |    LEFT JOIN AppointmentFromRequest a ON c.Id = a.EventFromContentId
              |    LEFT JOIN AppointmentFromPediatrician p ON c.Id = p.Id
              |    WHERE c.TypologyCategory = 'DEADLINE' AND a.Id IS NULL AND p.Id IS NULL
              |    UNION
              |    -- Appointments generated directly from pediatrician without a request
              |    SELECT
              |        c.*
              |        ,a.Id AS AppointmentId
              |        ,a.MessageDate AS AppointmentCreationDate
              |        ,a.Date AS AppointmentDate
              |        ,a.Title AS AppointmentTitle
              |        ,a.Message AS AppointmentMessage
              |        ,a.Message AS AppointmentSummary
              |        ,a.Read AS AppointmentRead
              |        ,a.Archived AS AppointmentArchived
              |        ,a.Typology AS AppointmentTypology
              |        ,a.SubTypology AS AppointmentSubTypology
              |        ,COALESCE(a.DurationString, c.DurationString) AS AppointmentDuration
              |    FROM LoggedUserContent c
              |    JOIN AppointmentFromPediatrician a ON c.Id = a.Id
              |    UNION
              |    -- All other content
              |    SELECT
              |    c.*, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL
              |    FROM LoggedUserContent c
              |    WHERE TypologyCategory NOT IN ('PRESCRIPTION', 'APPOINTMENT', 'DEADLINE')
              |)
              |WHERE PatientGuid IS NOT NULL
              |ORDER BY MessageDate DESC
              """.trimMargin(),
        parameters = 0,
      )
      // Starts from every PrescriptionRequest row, with no user filter, and attaches the logged
      // user's content whose LinkToPrescription names that request. Several linked contents give
      // one row each, and none gives a single row with null content columns. Content C7 linked to
      // request P1 gets the Id c_C7#p_P1. UserId and PatientGuid prefer the request's values, Read
      // falls back to 1 and Archived prefers the content's flag. Since pr.Id is a non-null key,
      // MainDate resolves to the request's MessageDate.
      driver.execute(
        identifier = null,
        sql = """
              |CREATE VIEW IF NOT EXISTS PrescriptionFromRequest AS
              |SELECT
              |    ('c_' || COALESCE(c.Id, '') || '#p_' || COALESCE(pr.Id, '')) AS Id,
              |    COALESCE(pr.UserId, c.UserId) AS UserId,
              |    COALESCE(pr.PatientGuid, c.PatientGuid) AS PatientGuid,
              |    c.MessageDate,
              |    c.UpdatedAt,
              |    c.Title,
              |    c.Message,
              |    c.EncodedMessage,
              |    c.IsHtml,
              |    c.HtmlContent,
              |    c.Date,
              |    COALESCE(c.Read, 1) AS Read,
              |    c.GlobalMessageId,
              |    c.LinkToPrescription,
              |    c.ContentSummary,
              |    COALESCE(c.Archived, pr.Archived) AS Archived,
              |    c.DurationString,
              |    c.EventGuid,
              |    c.Typology,
              |    c.SubTypology,
              |    c.AppointmentRequestId,
              |    c.EventFromContentId,
              |    c.PractitionerId,
              |    c.AttachmentsCount,
              |    c.TypologyCategory,
              |    pr.MessageDate AS PrescriptionDate,
              |    pr.UpdatedAt,
              |    pr.PatientId,
              |    pr.PractitionerId,
              |    pr.Description,
              |    pr.Note,
              |    pr.Detail,
              |    pr.PackagesNumber,
              |    pr.Status,
              |    pr.CertificateType,
              |    pr.PrescriptionCode,
              |    pr.Reason,
              |    pr.FormResponseBlobbed,
              |    pr.PrescriptionType,
              |    c.Id AS ContentId,
              |    pr.Id AS PrescriptionId,
              |    CASE
              |        WHEN c.Id IS NOT NULL AND pr.Id IS NOT NULL THEN pr.MessageDate
              |        WHEN c.Id IS NOT NULL AND pr.Id IS NULL THEN c.MessageDate
              |        WHEN c.Id IS NULL AND pr.Id IS NOT NULL THEN pr.MessageDate
              |    ELSE 0
              |    END AS MainDate
              |FROM PrescriptionRequest pr
              |LEFT JOIN LoggedUserContent c
              |ON pr.Id = c.LinkToPrescription
              """.trimMargin(),
        parameters = 0,
      )
      // 1=2 is false for every row, so the first branch returns nothing and all rows come from the
      // second. That branch takes the logged user's prescription content that has no link, or
      // whose link matches no request; for example, a LinkToPrescription of P9 with no request P9
      // lands here. The fourteen NULLs fill the request columns, Id is the bare content Id, and
      // MainDate is the content's MessageDate.
      driver.execute(
        identifier = null,
        sql = """
              |CREATE VIEW IF NOT EXISTS PrescriptionFromPediatrician AS
              |SELECT * FROM PrescriptionFromRequest
              |WHERE 1=2
              |AND Id IS NOT NULL -- this clause is no-sense, but SQLDelight is not creating the view without it
              |UNION ALL -- this clause is no-sense, but SQLDelight cannot determine the column type for "NULL" values without it
              |SELECT
              |    c.Id AS Id,
              |    c.UserId AS UserId,
              |    c.PatientGuid AS PatientGuid,
              |    c.MessageDate AS MessageDate,
              |    c.UpdatedAt AS UpdatedAt,
              |    c.Title AS Title,
              |    c.Message AS Message,
              |    c.EncodedMessage AS EncodedMessage,
              |    c.IsHtml AS IsHtml,
              |    c.HtmlContent AS HtmlContent,
              |    c.Date AS Date,
              |    c.Read AS Read,
              |    c.GlobalMessageId AS GlobalMessageId,
              |    c.LinkToPrescription AS LinkToPrescription,
              |    c.ContentSummary AS ContentSummary,
              |    c.Archived AS Archived,
              |    c.DurationString AS DurationString,
              |    c.EventGuid AS EventGuid,
              |    c.Typology AS Typology,
              |    c.SubTypology AS SubTypology,
              |    c.AppointmentRequestId AS AppointmentRequestId,
              |    c.EventFromContentId AS EventFromContentId,
              |    c.PractitionerId AS PractitionerId,
              |    c.AttachmentsCount AS AttachmentsCount,
              |    c.TypologyCategory AS TypologyCategory,
              |    NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL,
              |    c.Id AS ContentId,
              |    NULL,
              |    c.MessageDate AS MainDate
              |FROM LoggedUserContent c
              |LEFT JOIN PrescriptionRequest link
              |ON c.LinkToPrescription = link.Id
              |WHERE c.TypologyCategory IN ('PRESCRIPTION')
              |AND (c.LinkToPrescription IS NULL OR (c.LinkToPrescription IS NOT NULL AND link.Id IS NULL))
              """.trimMargin(),
        parameters = 0,
      )
      // UNION ALL matches columns by position and keeps every row, so both views must keep the
      // same column count and order. A column added to one view needs the same position in the
      // other.
      driver.execute(
        identifier = null,
        sql = """
              |CREATE VIEW IF NOT EXISTS PrescriptionContent AS
              |SELECT * FROM PrescriptionFromPediatrician
              |UNION ALL
              |SELECT * FROM PrescriptionFromRequest
              """.trimMargin(),
        parameters = 0,
      )
      // Speeds up lookups of the attachments that belong to one content.
      driver.execute(
        identifier = null,
        sql = """CREATE INDEX IF NOT EXISTS Attachment_ContentId ON Attachment (ContentId)""",
        parameters = 0,
      )
      // Supports filtering content by patient; the next index also covers filters on patient and
      // user together.
      driver.execute(
        identifier = null,
        sql = """CREATE INDEX IF NOT EXISTS Content_PatientGuid ON Content (PatientGuid)""",
        parameters = 0,
      )
      driver.execute(
        identifier = null,
        sql = """CREATE INDEX IF NOT EXISTS Content_PatientGuid_UserId ON Content (PatientGuid, UserId)""",
        parameters = 0,
      )
      driver.execute(
        identifier = null,
        sql = """CREATE INDEX IF NOT EXISTS ContentTypology_Category ON ContentTypology (Category)""",
        parameters = 0,
      )
      driver.execute(
        identifier = null,
        sql = """CREATE INDEX IF NOT EXISTS SummaryInfoCell_SummaryInfoId ON SummaryInfoCell (SummaryInfoId)""",
        parameters = 0,
      )
      // Code is the primary key, so INSERT OR REPLACE overwrites an existing code's category
      // instead of failing; this keeps a rerun of create, or the 1 to 2 step's single insert, from
      // erroring. Codes missing from this list get a blank category through LoggedUserContent.
      driver.execute(
        identifier = null,
        sql = """
              |INSERT OR REPLACE INTO ContentTypology (Category, Code) VALUES
              |-- GENERIC
              |('GENERIC', 'generic'),
              |('GENERIC', 'generic_patient'),
              |-- PRESCRIPTIONS
              |('PRESCRIPTION', 'prescription'),
              |('PRESCRIPTION', 'prescription_rejected'),
              |('PRESCRIPTION', 'certificate_rejected'),
              |-- APPOINTMENTS
              |('APPOINTMENT', 'appointment'),
              |('APPOINTMENT', 'appointment_canceled'),
              |-- DEADLINE
              |('DEADLINE', 'generic_deadline'),
              |('DEADLINE', 'health_balance_deadline'),
              |('DEADLINE', 'vaccination_deadline'),
              |('DEADLINE', 'vaccination_campaign_deadline')
              """.trimMargin(),
        parameters = 0,
      )
      return QueryResult.Unit
    }

    // Each block guards one step from k to k+1 with oldVersion at most k and newVersion above k,
    // so a range runs every step inside it in ascending order. For example, 1 to 4 runs all three
    // blocks, 2 to 4 runs the last two, and 3 to 3 runs none.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Step 1 to 2: appends ExtraInfo to Content, seeds the generic_deadline typology, drops
      // VaccinationCampaignSlot and creates AppointmentSlot.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(
          identifier = null,
          sql = """ALTER TABLE Content ADD COLUMN ExtraInfo TEXT""",
          parameters = 0,
        )
        driver.execute(
          identifier = null,
          sql = """INSERT OR REPLACE INTO ContentTypology (Category, Code) VALUES ('DEADLINE', 'generic_deadline')""",
          parameters = 0,
        )
        driver.execute(
          identifier = null,
          sql = """DROP TABLE VaccinationCampaignSlot""",
          parameters = 0,
        )
        driver.execute(
          identifier = null,
          sql = """
              |CREATE TABLE IF NOT EXISTS AppointmentSlot (
              |    Id TEXT NOT NULL,
              |    ParentSlotId TEXT NOT NULL,
              |    DeadlineTypeId TEXT NOT NULL,
              |    StartAt INTEGER NOT NULL,
              |    EndAt INTEGER NOT NULL,
              |
              |    PRIMARY KEY(Id, ParentSlotId, DeadlineTypeId)
              |)
              """.trimMargin(),
          parameters = 0,
        )
      }
      // The view is dropped first because CREATE VIEW IF NOT EXISTS on its own would keep the
      // older stored definition. The recreated text must match the one in create, so that upgraded
      // and fresh databases return the same rows.
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(
          identifier = null,
          sql = """DROP VIEW PatientContent""",
          parameters = 0,
        )
        driver.execute(
          identifier = null,
          sql = """
              |CREATE VIEW IF NOT EXISTS PatientContent AS
              |SELECT * FROM (
              |    -- Appointments generated from a request from user
              |    SELECT
              |        c.*
              |        ,a.Id AS AppointmentId
              |        ,a.MessageDate AS AppointmentCreationDate
              |        ,a.Date AS AppointmentDate
              |        ,a.Title AS AppointmentTitle
              |        ,a.Message AS AppointmentMessage
              |        ,a.Message AS AppointmentSummary
              |        ,a.Read AS AppointmentRead
              |        ,a.Archived AS AppointmentArchived
              |        ,a.Typology AS AppointmentTypology
              |        ,a.SubTypology AS AppointmentSubTypology
              |        ,COALESCE(a.DurationString, c.DurationString) AS AppointmentDuration
              |    FROM LoggedUserContent c
              |    JOIN AppointmentFromRequest a ON c.Id = a.EventFromContentId
              |    UNION
              |    -- Deadlines without a response
              |    SELECT c.*, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL
              |    FROM LoggedUserContent c
              |    LEFT JOIN AppointmentFromRequest a ON c.Id = a.EventFromContentId
              |    LEFT JOIN AppointmentFromPediatrician p ON c.Id = p.Id
              |    WHERE c.TypologyCategory = 'DEADLINE' AND a.Id IS NULL AND p.Id IS NULL
              |    UNION
              |    -- Appointments generated directly from pediatrician without a request
              |    SELECT
              |        c.*
              |        ,a.Id AS AppointmentId
              |        ,a.MessageDate AS AppointmentCreationDate
              |        ,a.Date AS AppointmentDate
              |        ,a.Title AS AppointmentTitle
              |        ,a.Message AS AppointmentMessage
              |        ,a.Message AS AppointmentSummary
              |        ,a.Read AS AppointmentRead
              |        ,a.Archived AS AppointmentArchived
              |        ,a.Typology AS AppointmentTypology
              |        ,a.SubTypology AS AppointmentSubTypology
              |        ,COALESCE(a.DurationString, c.DurationString) AS AppointmentDuration
              |    FROM LoggedUserContent c
              |    JOIN AppointmentFromPediatrician a ON c.Id = a.Id
              |    UNION
              |    -- All other content
              |    SELECT
              |    c.*, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL
              |    FROM LoggedUserContent c
              |    WHERE TypologyCategory NOT IN ('PRESCRIPTION', 'APPOINTMENT', 'DEADLINE')
              |)
              |WHERE PatientGuid IS NOT NULL
              |ORDER BY MessageDate DESC
              """.trimMargin(),
          parameters = 0,
        )
      }
      // Step 3 to 4 adds the UserLoginState table with the same definition that create uses.
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(
          identifier = null,
          sql = """
              |CREATE TABLE IF NOT EXISTS UserLoginState
              |(
              |    Timestamp       INTEGER PRIMARY KEY,
              |    Step            TEXT NOT NULL,
              |    Phone           TEXT,
              |    Email           TEXT,
              |    RedactedValue   TEXT,
              |    HasSkippedEmailSetup  INTEGER NOT NULL DEFAULT 0
              |)
              """.trimMargin(),
          parameters = 0,
        )
      }
      return QueryResult.Unit
    }

    // Runs the callbacks whose afterVersion lies from oldVersion up to, but not including,
    // newVersion, in ascending order, and migrates exactly up to afterVersion + 1 before each one.
    // With old 1, new 4 and one callback after 2, migrateInternal runs from 1 to 3, the callback
    // runs, and then migrateInternal runs from 3 to 4. A callback after version 4 is filtered out.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Tracks the version already reached, so that each migrateInternal call starts where the
      // previous one stopped.
      var lastVersion = oldVersion
      callbacks.filter { it.afterVersion in oldVersion until newVersion }
          .sortedBy { it.afterVersion }
          .forEach { callback ->
            migrateInternal(
              driver = driver,
              oldVersion = lastVersion,
              newVersion = callback.afterVersion + 1,
            )
            // The callback sees the schema exactly at version afterVersion + 1, with no later
            // steps applied yet.
            callback.block(driver)
            // Two callbacks with the same afterVersion both run back to back, because the second
            // one's migrateInternal call has equal bounds and runs no step.
            lastVersion = callback.afterVersion + 1
          }
      // Runs the steps left after the last callback, or every step when no callback applies.
      if (lastVersion < newVersion) {
        migrateInternal(
          driver = driver,
          oldVersion = lastVersion,
          newVersion = newVersion,
        )
      }
      return QueryResult.Unit
    }
  }
}

/**
 * Lets callers reach the Schema object as Database::class.schema, for example to hand it to a
 * driver that creates or migrates the database.
 */
internal val KClass<Database>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = DatabaseImpl.Schema

/**
 * Builds the internal implementation and returns it as the Database interface; the adapters are
 * passed on in constructor order, each to its own table's holder.
 */
internal fun KClass<Database>.newInstance(
  driver: SqlDriver,
  PatientGlanceAdapter: PatientGlance.Adapter,
  PrescriptionRequestAdapter: PrescriptionRequest.Adapter,
  TokenAdapter: Token.Adapter,
  UserLoginStateAdapter: UserLoginState.Adapter,
): Database = DatabaseImpl(driver, PatientGlanceAdapter, PrescriptionRequestAdapter, TokenAdapter,
    UserLoginStateAdapter)
