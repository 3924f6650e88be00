package qc

typealias LicenseChecker = core.LicenseChecker
