/*
 * Walks each nested class of R by reflection. For every field whose name the resource table
 * resolves, it checks that the table's id equals the field's value. Style names use dots in the
 * table but underscores in R, hence the replace. Names the table lacks resolve to 0 and are
 * skipped. The final count makes sure more than 100 names were actually compared.
 */
package com.valronia

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Every resource of the given R.java that the resource table holds sits at R.java's id. */
@RunWith(RobolectricTestRunner::class)
class ResourceIdsTest {

    @Test
    fun tableAgreesWithGivenR() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        var held = 0
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val name = if (type.simpleName == "style") field.name.replace('_', '.') else field.name
                val id = res.getIdentifier(name, type.simpleName, "com.valronia")
                if (id == 0) continue
                held++
                assertEquals("${type.simpleName}/$name", field.getInt(null), id)
            }
        }
        assertTrue(held > 100)
    }
}
