package it.alriro.database

import it.alriro.db.Attachment

/**
 * Names under which the content view models refer to the stored attachment and clinic timetable.
 */
typealias AttachmentDbo = Attachment
/**
 * ClinicTimeTable isn't imported, so it resolves in this package, unlike Attachment.
 */
typealias ClinicTimetableDbo = ClinicTimeTable
