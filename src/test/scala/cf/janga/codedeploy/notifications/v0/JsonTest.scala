/*
 * Pins down the behaviour of the play-json Reads and Writes in models.json: the snake_case keys,
 * which inputs each model accepts, and what each writes back. Most tests parse a literal, compare
 * it to the expected case class, then write it out and compare against the original JSON. The
 * Notification tests check the single-key object encoding, the fallback to
 * NotificationUndefinedType, and that this fallback cannot be written. The last test covers the
 * Joda DateTime formats.
 */
package cf.janga.codedeploy.notifications.v0

import cf.janga.codedeploy.notifications.v0.models._
import cf.janga.codedeploy.notifications.v0.models.json._
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test
import play.api.libs.json.{JsError, JsPath, Json}

class JsonTest {
  /**
   * A fixed UUID keeps the expected JSON text and the parsed value the same on every run.
   */
  private val id = java.util.UUID.fromString("7f1c2d3e-4b5a-4c6d-8e9f-0a1b2c3d4e5f")

  @Test def notificationChannelReadsBothFormsAndWritesTheObjectForm(): Unit = {
    assertEquals(NotificationChannel("slack"), Json.parse("\"slack\"").as[NotificationChannel])
    assertEquals(NotificationChannel("slack"), Json.parse("""{"value": "slack"}""").as[NotificationChannel])
    assertEquals(Json.obj("value" -> "slack"), Json.toJson(NotificationChannel("slack")))
    // An object without a "value" key fails to validate rather than yielding a channel.
    assertTrue(Json.parse("""{"name": "slack"}""").validate[NotificationChannel].isError)
  }

  @Test def deploymentNotificationRoundTripsWithTheChannelAsABareString(): Unit = {
    val js = Json.parse("""{"deployment_id": "d-1", "notification_channel": {"value": "email"}, "notification_time": 1765800000}""")
    val parsed = js.as[DeploymentNotification]
    assertEquals(DeploymentNotification("d-1", NotificationChannel("email"), 1765800000L), parsed)
    // The channel is read here from the object form but written as a bare string. So the expected
    // output is the input with notification_channel replaced by "email", even though a standalone
    // channel writes the object form.
    assertEquals(js.as[play.api.libs.json.JsObject] + ("notification_channel" -> Json.toJson("email")), Json.toJson(parsed))
  }

  @Test def deploymentNotificationCollectsEveryBadField(): Unit = {
    val result = Json.parse("""{"deployment_id": 7, "notification_time": "soon"}""").validate[DeploymentNotification]
    val paths = result.asInstanceOf[JsError].errors.map(_._1).toSet
    // All three bad paths appear, the wrong-typed id, the missing channel and the string time.
    // This shows the Reads collect every error instead of stopping at the first.
    assertEquals(Set(JsPath \ "deployment_id", JsPath \ "notification_channel", JsPath \ "notification_time"), paths)
  }

  @Test def deploymentScanRoundTrips(): Unit = {
    val js = Json.obj("registration_id" -> id.toString, "scan_time" -> 42)
    assertEquals(DeploymentScan(id, 42L), js.as[DeploymentScan])
    // The Int 42 and the Long written back compare equal, because both become the same JsNumber.
    assertEquals(js, Json.toJson(js.as[DeploymentScan]))
  }

  @Test def newRegistrationRoundTrips(): Unit = {
    // A Notification is encoded as an object whose single key names the variant.
    val js = Json.parse("""{"codedeploy_application_name": "app", "notifications": [{"newrelic_notification": {"application_name": "nr"}}]}""")
    assertEquals(NewRegistration("app", Seq(NewrelicNotification("nr"))), js.as[NewRegistration])
    assertEquals(js, Json.toJson(js.as[NewRegistration]))
  }

  @Test def registrationRoundTrips(): Unit = {
    val js = Json.parse(s"""{"codedeploy_application_name": "app", "id": "$id", "notifications": [{"newrelic_notification": {"application_name": "nr"}}]}""")
    assertEquals(Registration("app", id, Seq(NewrelicNotification("nr"))), js.as[Registration])
    assertEquals(js, Json.toJson(js.as[Registration]))
  }

  @Test def notificationReadsTheNewrelicKeyAndFallsBackToUndefined(): Unit = {
    val js = Json.parse("""{"newrelic_notification": {"application_name": "nr"}}""")
    assertEquals(NewrelicNotification("nr"), js.as[Notification])
    assertEquals(js, Json.toJson(js.as[Notification]))
    val other = Json.parse("""{"pagerduty_notification": {"key": 1}}""")
    assertEquals(NotificationUndefinedType(other.toString), other.as[Notification])
    val malformed = Json.parse("""{"newrelic_notification": {}}""")
    // A known key whose body lacks application_name falls back just as an unknown key does. The
    // description is the compact JSON text, not an error.
    assertEquals(NotificationUndefinedType(malformed.toString), malformed.as[Notification])
  }

  @Test(expected = classOf[RuntimeException])
  def notificationUndefinedTypeIsNotWritten(): Unit = {
    // Writing a registration that holds an undefined notification throws, so such values never
    // round-trip.
    Json.toJson(NewRegistration("app", Seq(NotificationUndefinedType("{}"))))
  }

  @Test def jodaDateTimeReadsIsoVariantsAndWritesTheFullForm(): Unit = {
    val full = """\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}(Z|[+-]\d\d:\d\d)"""
    val date = Json.toJson("2026-12-15").as[DateTime](jsonReadsJodaDateTime)
    // A date-only string reads as midnight in the JVM's default zone.
    assertEquals(new DateTime(2026, 12, 15, 0, 0).getMillis, date.getMillis)
    val offset = Json.toJson("2026-12-15T10:20:30+02:00").as[DateTime](jsonReadsJodaDateTime)
    // 10:20:30+02:00 minus the two-hour offset is 08:20:30Z, so both instants match.
    assertEquals(Json.toJson("2026-12-15T08:20:30.000Z").as[DateTime](jsonReadsJodaDateTime).getMillis, offset.getMillis)
    val written = Json.toJson(offset)(jsonWritesJodaDateTime).as[String]
    assertTrue(written, written.matches(full))
    // The written full form parses back to the same instant.
    assertEquals(offset.getMillis, Json.toJson(written).as[DateTime](jsonReadsJodaDateTime).getMillis)
  }
}
