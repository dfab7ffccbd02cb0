/*
 * Play JSON Reads and Writes for the notifications v0 models, mapping snake_case JSON keys to
 * model fields and back. Each record type gets a Reads that combines its field readers with the
 * functional builder syntax and feeds them to the companion apply, a jsObject function that builds
 * the JsObject, and a Writes that simply delegates to that function. Notification is a union:
 * reading tries a wrapper key and otherwise keeps the raw JSON text as NotificationUndefinedType,
 * while writing wraps the known case and raises an error for the undefined one. The UUID and Joda
 * DateTime codecs are package-private and are found implicitly by field readers such as
 * read[java.util.UUID].
 */
package cf.janga.codedeploy.notifications.v0.models

import play.api.libs.json.__
import play.api.libs.json.JsString
import play.api.libs.json.Writes
import play.api.libs.json.Reads
import play.api.libs.json.JsSuccess
import play.api.libs.json.JsValue
import play.api.libs.json.JsError
import play.api.libs.json.Json
import org.joda.time.format.ISODateTimeFormat
import org.joda.time.DateTime
import play.api.libs.json.JsResult
import play.api.libs.functional.syntax._

package object json {
  /**
   * A non-string value gives a JsError from read[String]; a string is handed to UUID.fromString,
   * so the error for malformed text comes from that call, not from a JsError.
   */
  private[v0] implicit val jsonReadsUUID = __.read[String].map(java.util.UUID.fromString)

  private[v0] implicit val jsonWritesUUID = new Writes[java.util.UUID] {
    def writes(x: java.util.UUID) = JsString(x.toString)
  }

  /**
   * dateTimeParser accepts the ISO date-time forms with optional parts, while the writer below
   * always prints the full date-time with millis and offset, so written values read back unchanged
   * in instant.
   */
  private[v0] implicit val jsonReadsJodaDateTime = __.read[String].map{ str => ISODateTimeFormat.dateTimeParser.parseDateTime(str) }

  private[v0] implicit val jsonWritesJodaDateTime = new Writes[DateTime] {
    def writes(x: DateTime) = {
      JsString(ISODateTimeFormat.dateTime.print(x))
    }
  }

  /**
   * Two input shapes are accepted: JsString("x") and {"value":"x"} both give
   * NotificationChannel("x"). Anything else, such as a number or an object without a string value,
   * returns the JsError from validating the value path.
   */
  implicit val jsonReadsCodedeployNotificationsNotificationChannel = new Reads[cf.janga.codedeploy.notifications.v0.models.NotificationChannel] {
    def reads(js: JsValue): JsResult[cf.janga.codedeploy.notifications.v0.models.NotificationChannel] = js match {
      case JsString(str) => JsSuccess(cf.janga.codedeploy.notifications.v0.models.NotificationChannel(str))
      case _ => (js \ "value").validate[String] match {
        case JsSuccess(v, _) => JsSuccess(cf.janga.codedeploy.notifications.v0.models.NotificationChannel(v))
        case err: JsError => err
      }
    }
  }

  /**
   * Always writes the object form {"value": ...} using toString, which the reader above accepts
   * through its second branch.
   */
  def jsObjectNotificationChannel(obj: cf.janga.codedeploy.notifications.v0.models.NotificationChannel) = {
    Json.obj(
      "value" -> JsString(obj.toString)
    )
  }

  implicit def jsonWritesCodedeployNotificationsNotificationChannel: Writes[cf.janga.codedeploy.notifications.v0.models.NotificationChannel] = {
    new Writes[cf.janga.codedeploy.notifications.v0.models.NotificationChannel] {
      def writes(obj: cf.janga.codedeploy.notifications.v0.models.NotificationChannel) = {
        jsObjectNotificationChannel(obj)
      }
    }
  }

  /**
   * All three keys are required; a missing or mistyped one fails the whole read. The channel goes
   * through the channel Reads, so either the bare string or the value-object form is accepted.
   */
  implicit def jsonReadsCodedeployNotificationsDeploymentNotification: play.api.libs.json.Reads[cf.janga.codedeploy.notifications.v0.models.DeploymentNotification] = {
    (
      (__ \ "deployment_id").read[String] and
      (__ \ "notification_channel").read[cf.janga.codedeploy.notifications.v0.models.NotificationChannel] and
      (__ \ "notification_time").read[Long]
    )(cf.janga.codedeploy.notifications.v0.models.DeploymentNotification.apply _)
  }

  /**
   * The channel is written as a bare string via toString rather than the value-object form of
   * jsObjectNotificationChannel; both shapes read back the same.
   */
  def jsObjectDeploymentNotification(obj: cf.janga.codedeploy.notifications.v0.models.DeploymentNotification) = {
    Json.obj(
      "deployment_id" -> play.api.libs.json.JsString(obj.deploymentId),
      "notification_channel" -> play.api.libs.json.JsString(obj.notificationChannel.toString),
      "notification_time" -> play.api.libs.json.JsNumber(obj.notificationTime)
    )
  }

  implicit def jsonWritesCodedeployNotificationsDeploymentNotification: play.api.libs.json.Writes[cf.janga.codedeploy.notifications.v0.models.DeploymentNotification] = {
    new play.api.libs.json.Writes[cf.janga.codedeploy.notifications.v0.models.DeploymentNotification] {
      def writes(obj: cf.janga.codedeploy.notifications.v0.models.DeploymentNotification) = {
        jsObjectDeploymentNotification(obj)
      }
    }
  }

  /**
   * registration_id is parsed through the package-private UUID Reads found implicitly.
   */
  implicit def jsonReadsCodedeployNotificationsDeploymentScan: play.api.libs.json.Reads[cf.janga.codedeploy.notifications.v0.models.DeploymentScan] = {
    (
      (__ \ "registration_id").read[java.util.UUID] and
      (__ \ "scan_time").read[Long]
    )(cf.janga.codedeploy.notifications.v0.models.DeploymentScan.apply _)
  }

  def jsObjectDeploymentScan(obj: cf.janga.codedeploy.notifications.v0.models.DeploymentScan) = {
    Json.obj(
      "registration_id" -> play.api.libs.json.JsString(obj.registrationId.toString),
      "scan_time" -> play.api.libs.json.JsNumber(obj.scanTime)
    )
  }

  implicit def jsonWritesCodedeployNotificationsDeploymentScan: play.api.libs.json.Writes[cf.janga.codedeploy.notifications.v0.models.DeploymentScan] = {
    new play.api.libs.json.Writes[cf.janga.codedeploy.notifications.v0.models.DeploymentScan] {
      def writes(obj: cf.janga.codedeploy.notifications.v0.models.DeploymentScan) = {
        jsObjectDeploymentScan(obj)
      }
    }
  }

  /**
   * Each element of notifications goes through the Notification Reads, so an unrecognised element
   * becomes NotificationUndefinedType instead of failing the read.
   */
  implicit def jsonReadsCodedeployNotificationsNewRegistration: play.api.libs.json.Reads[cf.janga.codedeploy.notifications.v0.models.NewRegistration] = {
    (
      (__ \ "codedeploy_application_name").read[String] and
      (__ \ "notifications").read[Seq[cf.janga.codedeploy.notifications.v0.models.Notification]]
    )(cf.janga.codedeploy.notifications.v0.models.NewRegistration.apply _)
  }

  /**
   * Json.toJson uses the Notification Writes for each element, so an error is raised here if the
   * list holds a NotificationUndefinedType.
   */
  def jsObjectNewRegistration(obj: cf.janga.codedeploy.notifications.v0.models.NewRegistration) = {
    Json.obj(
      "codedeploy_application_name" -> play.api.libs.json.JsString(obj.codedeployApplicationName),
      "notifications" -> Json.toJson(obj.notifications)
    )
  }

  implicit def jsonWritesCodedeployNotificationsNewRegistration: play.api.libs.json.Writes[cf.janga.codedeploy.notifications.v0.models.NewRegistration] = {
    new play.api.libs.json.Writes[cf.janga.codedeploy.notifications.v0.models.NewRegistration] {
      def writes(obj: cf.janga.codedeploy.notifications.v0.models.NewRegistration) = {
        jsObjectNewRegistration(obj)
      }
    }
  }

  implicit def jsonReadsCodedeployNotificationsNewrelicNotification: play.api.libs.json.Reads[cf.janga.codedeploy.notifications.v0.models.NewrelicNotification] = {
    (__ \ "application_name").read[String].map(cf.janga.codedeploy.notifications.v0.models.NewrelicNotification(_))
  }

  def jsObjectNewrelicNotification(obj: cf.janga.codedeploy.notifications.v0.models.NewrelicNotification) = {
    Json.obj(
      "application_name" -> play.api.libs.json.JsString(obj.applicationName)
    )
  }

  /**
   * Same as NewRegistration plus a required id parsed as a UUID.
   */
  implicit def jsonReadsCodedeployNotificationsRegistration: play.api.libs.json.Reads[cf.janga.codedeploy.notifications.v0.models.Registration] = {
    (
      (__ \ "codedeploy_application_name").read[String] and
      (__ \ "id").read[java.util.UUID] and
      (__ \ "notifications").read[Seq[cf.janga.codedeploy.notifications.v0.models.Notification]]
    )(cf.janga.codedeploy.notifications.v0.models.Registration.apply _)
  }

  /**
   * id is written with UUID.toString, the form UUID.fromString reads back.
   */
  def jsObjectRegistration(obj: cf.janga.codedeploy.notifications.v0.models.Registration) = {
    Json.obj(
      "codedeploy_application_name" -> play.api.libs.json.JsString(obj.codedeployApplicationName),
      "id" -> play.api.libs.json.JsString(obj.id.toString),
      "notifications" -> Json.toJson(obj.notifications)
    )
  }

  implicit def jsonWritesCodedeployNotificationsRegistration: play.api.libs.json.Writes[cf.janga.codedeploy.notifications.v0.models.Registration] = {
    new play.api.libs.json.Writes[cf.janga.codedeploy.notifications.v0.models.Registration] {
      def writes(obj: cf.janga.codedeploy.notifications.v0.models.Registration) = {
        jsObjectRegistration(obj)
      }
    }
  }

  /**
   * The known case is nested under newrelic_notification; the cast widens
   * Reads[NewrelicNotification] to the union type. When that key is missing or its content fails,
   * orElse succeeds with the whole element's JSON text, e.g. {"other":{}} becomes
   * NotificationUndefinedType with that text, so this Reads never fails.
   */
  implicit def jsonReadsCodedeployNotificationsNotification: play.api.libs.json.Reads[cf.janga.codedeploy.notifications.v0.models.Notification] = {
    (__ \ "newrelic_notification").read(jsonReadsCodedeployNotificationsNewrelicNotification).asInstanceOf[Reads[cf.janga.codedeploy.notifications.v0.models.Notification]].orElse(Reads[cf.janga.codedeploy.notifications.v0.models.Notification]{ (js) =>
      JsSuccess(cf.janga.codedeploy.notifications.v0.models.NotificationUndefinedType(js.toString))
    })
  }

  def jsObjectNotification(obj: cf.janga.codedeploy.notifications.v0.models.Notification) = {
    obj match {
      case x: cf.janga.codedeploy.notifications.v0.models.NewrelicNotification => {
        // Wraps the fields under the same key the reader looks for, so a NewrelicNotification
        // round-trips.
        Json.obj("newrelic_notification" -> jsObjectNewrelicNotification(x))
      }
      // An undefined notification keeps only the raw text, and writing one raises a
      // RuntimeException through sys.error, so data read with unknown elements cannot be written
      // back as is.
      case x: cf.janga.codedeploy.notifications.v0.models.NotificationUndefinedType => sys.error(s"The type[cf.janga.codedeploy.notifications.v0.models.NotificationUndefinedType] should never be serialized")
    }
  }

  implicit def jsonWritesCodedeployNotificationsNotification: play.api.libs.json.Writes[cf.janga.codedeploy.notifications.v0.models.Notification] = {
    new play.api.libs.json.Writes[cf.janga.codedeploy.notifications.v0.models.Notification] {
      def writes(obj: cf.janga.codedeploy.notifications.v0.models.Notification) = {
        jsObjectNotification(obj)
      }
    }
  }
}
