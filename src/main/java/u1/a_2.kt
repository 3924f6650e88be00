package u1

typealias a_2 = androidx.viewbinding.ViewBinding
