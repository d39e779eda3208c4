/*
 * Checks the Play JSON formats of the licence types. Plan and kind names are read whatever their
 * case and written in their declared form. Unknown names become JSON errors rather than
 * exceptions, and a whole License goes through JSON and back to an equal value.
 */
package org.cyvetra.thehive.licensing

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsString, Json}

import java.util.Date

class LicenseJsonTest {
  @Test def planAndKindAreReadWhateverTheirCaseAndWrittenByName(): Unit = {
    assertEquals(LicensePlan.Gold, JsString("gold").as[LicensePlan])
    assertEquals(LicensePlan.Platinum, JsString("PLATINUM").as[LicensePlan])
    assertEquals(LicenseKind.Trial, JsString("trial").as[LicenseKind])
    assertEquals(JsString("Community"), Json.toJson[LicensePlan](LicensePlan.Community))
    assertEquals(JsString("Development"), Json.toJson[LicenseKind](LicenseKind.Development))
  }

  @Test def unknownNamesAreJsonErrorsNotExceptions(): Unit = {
    assertTrue(JsString("diamond").validate[LicensePlan].isError)
    assertTrue(JsString("eternal").validate[LicenseKind].isError)
    assertThrows(classOf[IllegalArgumentException], () => LicensePlan.withName("diamond"))
  }

  @Test def licenseGoesThroughJsonUnchanged(): Unit = {
    // The fields are positional. Both dates fall in the first two seconds after the epoch, so the
    // validity check below has to fail on them.
    val license = License("l1", "acme", "host", LicensePlan.Gold, LicenseKind.Regular, new Date(1000), new Date(2000), Set("portal"), Map("users" -> 3), "i-1")
    assertEquals(license, Json.toJson(license).as[License])
    assertTrue(license.isValid.isFailure, "a licence that ended in 1970 is not valid")
    assertFalse(license.multiInstanceEnabled)
  }
}
